package com.telnevia.talk.core;

/**
 * Marker of the classes that run on the core services (OpenClassAct); it holds no constants.
 */
public interface CoreConstants {
}
