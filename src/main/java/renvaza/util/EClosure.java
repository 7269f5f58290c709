/*
 * Declares an empty package-private class with no members.
 */
package renvaza.util;

class EClosure {}
