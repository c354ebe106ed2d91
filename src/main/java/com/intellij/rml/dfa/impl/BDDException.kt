/*
 * Unchecked exception carrying only a message.
 */
package com.intellij.rml.dfa.impl

class BDDException(message: String) : RuntimeException(message)
