package com.intellij.rml.dfa.impl.relations

/**
 * The relations a provider holds, by name.
 */
class RelationsRepository {
  private val relations = LinkedHashMap<String, IImmutableRelation>()

  fun getRelationOrNull(name: String): IImmutableRelation? = relations[name]

  fun setRelation(name: String, relation: IImmutableRelation) {
    // Setting an existing name replaces its relation and keeps its place in the order.
    relations[name] = relation
  }
}
