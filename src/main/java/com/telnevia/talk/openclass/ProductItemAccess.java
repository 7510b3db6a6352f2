/*
 * Empty package-private class that declares no fields or methods.
 */
package com.telnevia.talk.openclass;

class ProductItemAccess {
}
