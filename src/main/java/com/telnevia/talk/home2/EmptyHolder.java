/*
 * Declares a package-private class with no declared fields or methods.
 */
package com.telnevia.talk.home2;

class EmptyHolder {
}
