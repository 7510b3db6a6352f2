/*
 * Declares an empty class with no fields or methods.
 */
package com.telnevia.talk.cache.store;

public class Placeholder {
}
