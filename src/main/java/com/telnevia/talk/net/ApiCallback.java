package com.telnevia.talk.net;

/**
 * What a RequestBuilder reports to: its listener types extend this, and the listener receives the
 * callbacks of the types it implements.
 */
public interface ApiCallback {
}
