package com.intellij.rml.dfa.impl.scripts

import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.domains.DomainTypeManager

/**
 * The relations a rule may read, by name with their column types, and the variables in scope while
 * the rule is translated, with their domain types and whether they were used.
 */
class VariablesManager(
  val typeManager: DomainTypeManager,
  private val relations: Map<String, List<DomainType>>
) {
  /**
   * Keeps insertion order, and a name's type is the one from its latest addDomain.
   */
  private val domains = LinkedHashMap<String, DomainType>()
  private val used = HashSet<String>()

  fun getRelation(name: String): List<DomainType>? = relations[name]

  fun getDomain(name: String): DomainType? = domains[name]

  fun containsDomain(name: String): Boolean = name in domains

  fun addDomain(name: String, type: DomainType) {
    // Re-adding a name replaces its type and leaves its used mark as it was.
    domains[name] = type
  }

  /** Marks [name] as used; a use may come before the variable gets its type. */
  fun useDomain(name: String) {
    used += name
  }

  fun wasDomainUsed(name: String): Boolean = name in used

  /** Ends the scope of [name]: it loses its type and its use. */
  fun removeDomain(name: String) {
    domains.remove(name)
    used.remove(name)
  }
}
