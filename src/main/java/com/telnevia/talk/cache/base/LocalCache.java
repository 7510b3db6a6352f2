package com.telnevia.talk.cache.base;

public interface LocalCache {
}
