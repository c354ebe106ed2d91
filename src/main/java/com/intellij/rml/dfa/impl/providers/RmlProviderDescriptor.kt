package com.intellij.rml.dfa.impl.providers

/**
 * Names what a provider's facts were computed for; symbol tables and relations managers print it.
 */
class RmlProviderDescriptor(val name: String) {
  /**
   * Only the name is printed. Equality is not overridden and stays by identity.
   */
  override fun toString(): String = name
}
