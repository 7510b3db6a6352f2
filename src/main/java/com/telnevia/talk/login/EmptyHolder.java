/*
 * Declares a package-private class with no members, state or behavior.
 */
package com.telnevia.talk.login;

class EmptyHolder {
}
