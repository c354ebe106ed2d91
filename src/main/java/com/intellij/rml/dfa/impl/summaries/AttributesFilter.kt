package com.intellij.rml.dfa.impl.summaries

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.domains.Domain
import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.relations.IRelation
import com.intellij.rml.dfa.impl.relations.IRelationsManager
import com.intellij.rml.dfa.impl.symtable.SymbolTable

/**
 * Picks the attributes [accepts] admits.
 */
class AttributesFilter(private val accepts: (DomainType, Attribute) -> Boolean) {
  /** The admitted attributes of [type] in [symbolTable], as a relation over the one domain of [domains]. */
  fun getRelation(manager: IRelationsManager, symbolTable: SymbolTable, type: DomainType, domains: Array<Domain>): IRelation {
    // After every tuple the returned relation replaces [result]. An empty symbol table, or a
    // filter that admits nothing, leaves the empty relation.
    var result = manager.makeEmptyRelation(domains)
    for (attribute in symbolTable.getAttributes(type)) {
      // A tuple is the single id of the attribute within [type], so [domains] is expected to hold
      // one domain of that type.
      if (accepts(type, attribute)) result = result.addTuple(intArrayOf(symbolTable.getAttributeInt(type, attribute.key)))
    }
    return result
  }
}
