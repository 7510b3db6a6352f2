/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.telnevia.talk.openclass;

class EmptyPlaceholder {
}
