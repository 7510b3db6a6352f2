package com.telnevia.talk.service;

/** Marker of the pages that set what the app pushes (settings, notification switches). */
public interface PushConstants {
}
