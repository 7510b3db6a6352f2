package com.telnevia.talk.post;

/**
 * Package-private class with no fields or methods.
 */
class TopicPagePlaceholder {
}
