package com.intellij.rml.dfa.impl.providers

import com.intellij.rml.dfa.impl.symtable.SymbolTable

/**
 * Holds the facts (attributes and relations) computed for one [descriptor].
 */
abstract class RMLInstancesProviderBase(val descriptor: RmlProviderDescriptor) {
  abstract val symbolTable: SymbolTable

  /**
   * The provider prints as its descriptor, so its name shows up in messages.
   */
  override fun toString(): String = descriptor.toString()
}
