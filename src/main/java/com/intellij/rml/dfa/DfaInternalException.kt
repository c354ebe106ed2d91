/*
 * Unchecked internal error; the (context, message) constructor produces the text "message
 * (context)".
 */
package com.intellij.rml.dfa

class DfaInternalException(message: String?) : RuntimeException(message) {
  constructor() : this(null)
  constructor(context: String, message: String) : this("$message ($context)")
}
