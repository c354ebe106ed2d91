/*
 * Looks up UI strings in a resource bundle that is loaded once, on the first lookup; a missing key
 * throws MissingResourceException.
 */
package com.intellij.rml.dfa.impl.ui

import java.util.ResourceBundle

object Messages {
  private const val BUNDLE_NAME = "com.intellij.rml.dfa.impl.ui.messages"
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE_NAME) }

  @JvmStatic
  fun getString(key: String): String = bundle.getString(key)
}
