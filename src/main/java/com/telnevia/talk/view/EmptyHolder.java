/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.telnevia.talk.view;

class EmptyHolder {
}
