package com.intellij.rml.dfa.impl.domains

import com.intellij.rml.dfa.DfaInternalException

/**
 * The domain types of an analysis and the BDD variable layout of their domains: every domain owns a
 * block of its type's [DomainTypeManager.Spec.bitLength] variables, one type after another, and the
 * special last domains of all types come after all of them.
 */
class DomainTypeManager(specs: List<Spec>) {
  class Spec(
    val name: String,
    val domainsCount: Int = 8,
    val bitLength: Int = 20,
    val isIntegerType: Boolean = false,
    val isContextType: Boolean = false,
  )

  private val types: List<DomainType> = specs.mapIndexed { index, spec ->
    DomainType(index, spec.name, spec.isIntegerType, spec.isContextType, spec.bitLength, spec.domainsCount)
  }
  private val typesByName = types.associateBy { it.name }

  init {
    var nextVar = 0
    // Example: A (2 domains, 3 bits) and B (1 domain, 4 bits) give A0 at 0, A1 at 3 and B0 at 6,
    // and nextVar ends at 10.
    val firstVars = types.map { type -> List(type.domainsCount) { nextVar.also { nextVar += type.bitLength } } }
    for ((i, type) in types.withIndex()) {
      // The special last domains come after that: A's at 10 and B's at 13.
      type.layOut(firstVars[i], nextVar)
      nextVar += type.bitLength
    }
  }

  val domainTypesCount: Int get() = types.size

  fun getDomainType(index: Int): DomainType = types[index]

  fun getDomainType(name: String): DomainType =
    typesByName[name] ?: throw DfaInternalException(name, "Unknown domain type")

  fun containsDomainType(name: String): Boolean = name in typesByName
}
