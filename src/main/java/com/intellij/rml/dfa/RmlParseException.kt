/*
 * Exception carrying only a message; it is not a RuntimeException, so Java callers must catch or
 * declare it.
 */
package com.intellij.rml.dfa

class RmlParseException(message: String) : Exception(message)
