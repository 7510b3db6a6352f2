/*
 * Declares an empty package-private class holding no fields or methods.
 */
package com.telnevia.talk.openclass;

class EmptyPlaceholderC {
}
