/*
 * Empty package-private class with no fields or methods.
 */
package com.telnevia.talk.exercise.adapter;

class Placeholder {
}
