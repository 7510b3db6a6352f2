/*
 * Declares an empty package-private class with no members.
 */
package com.telnevia.talk.openclass;

class LessonPlaceholder {
}
