/*
 * Declares an empty package-private class with no members.
 */
package com.telnevia.talk.login;

class UnusedStub {
}
