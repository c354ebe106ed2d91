/*
 * Extends a mutable symbol table with two things: attribute dependencies read from analysis
 * relations, and per-type mappings from other symbol tables' attributes to this one's.
 * evaluateDependentAttributes fills a dependency multimap from provider relations, and another
 * table's addDependentAttributes walks that map to pull in dependent attributes transitively.
 * After sorting, buildAttributesMap records source-to-destination integer id pairs and the
 * destination ids a source lacks. buildMapRelation turns those into one binary relation per domain
 * type, which getAttributesMap returns. cleanup clears the per-table maps and relations but keeps
 * the dependency data.
 */
package com.intellij.rml.dfa.impl.symtable

import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.providers.RMLInstancesProvider
import com.intellij.rml.dfa.impl.providers.RMLInstancesProviderBase
import com.intellij.rml.dfa.impl.providers.RMLMutableInstancesProvider
import com.intellij.rml.dfa.impl.providers.RmlProviderDescriptor
import com.intellij.rml.dfa.impl.relations.IImmutableRelation
import com.intellij.rml.dfa.impl.relations.IRelation
import com.intellij.rml.dfa.impl.relations.IRelationsManager
import com.intellij.rml.dfa.impl.summaries.AttributesFilter
import com.intellij.rml.dfa.utils.Cancellation
import com.intellij.util.containers.MultiMap
import java.util.Stack

class SymbolTableWithDependencies(
  typeManager: DomainTypeManager,
  descriptor: RmlProviderDescriptor,
  private val dependentTables: List<Pair<SymbolTable, Boolean>>,
  trackSources: Boolean,
) : MutableSymbolTable(typeManager, descriptor, trackSources) {
  /**
   * Per type index, the (source id, destination id) pairs for attributes whose key exists in both
   * a dependent table and this table.
   */
  private val dependentTableAttributesMap: Array<MutableMap<SymbolTable, List<Pair<Int, Int>>>> =
    Array(availableTypesCnt) { mutableMapOf() }

  /**
   * Per type index, ids in this table whose attributes the source table lacks; stored only when
   * the source has at least as many attributes as this table.
   */
  private val dependentTableMissingAttributes: Array<MutableMap<SymbolTable, List<Int>>> =
    Array(availableTypesCnt) { mutableMapOf() }

  /**
   * Per type index and source table, the relation built by buildMapRelation.
   */
  private val dependentTableRelations: Array<MutableMap<SymbolTable, IRelation>> = Array(availableTypesCnt) { mutableMapOf() }

  /**
   * Maps a depender attribute to each dependent attribute together with the dependent's domain
   * type.
   */
  private val attributeDependencies = MultiMap<Attribute, Pair<Attribute, DomainType>>()
  private val typeWithDependentAttributes = mutableSetOf<DomainType>()

  /**
   * Dependency relations hold the depender in column 0 and dependents in the remaining columns;
   * reverse dependency relations use column 1 as depender and column 0 as the only dependent.
   * Relations absent from the repository are skipped.
   */
  fun evaluateDependentAttributes(provider: RMLInstancesProvider) {
    for (rmlRelation in provider.factory.analysisDescription.attributeDependencyInfo.dependencyRelations) {
      provider.relationsRepository.getRelationOrNull(rmlRelation.name)?.let {
        addDependencies(it, 1 until it.domains.size, 0)
      }
    }
    for (rmlRelation in provider.factory.analysisDescription.attributeDependencyInfo.reverseDependencyRelations) {
      provider.relationsRepository.getRelationOrNull(rmlRelation.name)?.let {
        addDependencies(it, 0..0, 1)
      }
    }
  }

  /**
   * Reads dependency data from table, not from this. Seeds a stack with this table's attributes of
   * every type that has dependents there, then pops each and adds its dependents; only those
   * addAttribute reports as added are pushed, so chains like a -> b -> c are followed and already
   * known attributes end the walk.
   */
  fun addDependentAttributes(table: SymbolTableWithDependencies) {
    val stack = Stack<Attribute>()

    for (i in 0 until availableTypesCnt) {
      if (table.typeWithDependentAttributes.contains(typeManager.getDomainType(i))) {
        attributesSet[i].forEach(stack::push)
      }
    }

    while (!stack.isEmpty()) {
      val attribute = stack.pop()
      table.attributeDependencies.get(attribute).forEach { (depAttr, depType) ->
        val added = addAttribute(depAttr, depType, "From dependent attribute", attribute.toString())
        if (added) {
          stack.push(depAttr)
        }
      }
    }
  }

  /**
   * Maps are built after the base sort so the integer ids they store match the sorted order.
   */
  override fun sortAttributes() {
    super.sortAttributes()
    for ((table, isSubset) in dependentTables) {
      buildAttributesMap(table, isSubset)
    }
  }

  fun buildAttributesMap(sourceTable: SymbolTable, isSubset: Boolean) {
    for (typeId in 0 until typeManager.domainTypesCount) {
      val domainType = typeManager.getDomainType(typeId)
      if (domainType.isIntegerType) continue
      val attrsMap = mutableMapOf<Int, Int>()
      // With isSubset, keys come from the source table, otherwise from this one; only keys present
      // in both give a pair, so source {a,b,c} and this {a,d} yield one pair, for a.
      val attributesSource = if (isSubset) sourceTable else this
      for (attr in attributesSource.getAttributes(domainType)) {
        val sourceAttr = sourceTable.getAttributeIntOrNull(domainType, attr.key)
        val dstAttr = getAttributeIntOrNull(domainType, attr.key)
        if (sourceAttr != null && dstAttr != null) {
          attrsMap[sourceAttr] = dstAttr
        }
      }

      dependentTableAttributesMap[typeId][sourceTable] = attrsMap.entries.map { (k, v) -> k to v }
      val sourceAttributesInfo = sourceTable.getAttributesInfo(domainType)
      val dstAttributesInfo = getAttributesInfo(domainType)
      // Continuing that example, 3 >= 2, so the id of d is stored as missing.
      if (sourceAttributesInfo.numOfAttributes >= dstAttributesInfo.numOfAttributes) {
        // `missingAttributes` can't be extracted from dependentTableAttributesMap:
        // some attributes from `sourceTable` may be absent in `this` table.
        dependentTableMissingAttributes[typeId][sourceTable] = getAttributes(typeId)
          .filterNot { sourceTable.containsAttribute(typeId, it) }
          .map { getAttributeInt(domainType, it.key) }
      }
    }
  }

  fun buildMapRelation(sourceProvider: RMLInstancesProviderBase,
                       sourceManager: IRelationsManager?,
                       destProvider: RMLMutableInstancesProvider,
                       attributesFilter: AttributesFilter?,
                       cancellation: Cancellation) {
    val sourceTable = sourceProvider.symbolTable
    val mutableRelationsManager = destProvider.relationsManager

    for (typeId in 0 until typeManager.domainTypesCount) {
      val domainType = typeManager.getDomainType(typeId)
      if (domainType.isIntegerType) continue
      val sourceTableAttributesInfo = sourceTable.getAttributesInfo(domainType)
      val dstAttributesInfo = getAttributesInfo(domainType)
      // Equal counts reuse the source manager when one is given; a smaller source switches to the
      // destination's mutable manager; a larger source needs the source manager and fails without
      // one.
      val relationsManager = when {
        sourceTableAttributesInfo.numOfAttributes == dstAttributesInfo.numOfAttributes -> sourceManager
                                                                                          ?: mutableRelationsManager
        sourceTableAttributesInfo.numOfAttributes < dstAttributesInfo.numOfAttributes -> mutableRelationsManager
        sourceManager == null -> throw DfaInternalException(
          sourceTable.toString(),
          "Migrating from immutable relation manager"
        )
        else -> sourceManager
      }
      val relInitDomain = arrayOf(domainType, domainType)
      var relation = relationsManager.makeEmptyRelation(relInitDomain)

      // All ones for the bit length, e.g. bitLength 3 gives 7; used as the source value for
      // destination attributes with no source counterpart.
      val srcUnlimitedFlag = (1 shl sourceTableAttributesInfo.bitLength) - 1
      val dstUnlimitedFlag = (1 shl dstAttributesInfo.bitLength) - 1
      // Present only if buildAttributesMap ran for this source table, as sortAttributes does for
      // each dependent table.
      val attributeMapping = dependentTableAttributesMap[domainType.index][sourceTable]!!
      for ((sourceAttr, dstAttr) in attributeMapping) {
        val tuple = intArrayOf(sourceAttr, dstAttr)
        // addTuple returns the relation to keep, hence the reassignment.
        relation = relation.addTuple(tuple)
        cancellation.checkCancelled()
      }
      if (relationsManager == mutableRelationsManager) {
        // Both tables use the same relation manager, so the unmapped source
        // attributes can be computed directly from `relation`.
        var commonAttributesRelation = relation.exists(0, cancellation)
        if (attributesFilter != null) {
          commonAttributesRelation = commonAttributesRelation.unsafeUnite(
            attributesFilter.getRelation(relationsManager, destProvider.symbolTable, domainType, commonAttributesRelation.domains),
            cancellation
          )
        }
        val asymmetricPart = commonAttributesRelation.complement(cancellation)
        val srcUnlimitedRel = relationsManager.makeSingleTuple(arrayOf(domainType.getDomain(0)), intArrayOf(srcUnlimitedFlag))
        relation = relation.unsafeUnite(asymmetricPart.unsafeIntersect(srcUnlimitedRel, cancellation), cancellation)
      }
      else {
        // We can't extract full part of the table to later import it into another relation manager
        // without losing useful information, so we declare that all subsequent removed elements
        // from the source table, except for specifically listed in `missing attributes` part, are unlimited.
        for (dstAttr in dependentTableMissingAttributes[domainType.index][sourceTable]!!) {
          val tuple = intArrayOf(srcUnlimitedFlag, dstAttr)
          relation = relation.addTuple(tuple)
          cancellation.checkCancelled()
        }
        // Also maps the all-ones source value to the all-ones destination value.
        relation = relation.addTuple(intArrayOf(srcUnlimitedFlag, dstUnlimitedFlag))
      }
      dependentTableRelations[typeId][sourceTable] = relation
    }
  }

  /**
   * Returns null when no relation was built for this table and type, or after cleanup.
   */
  fun getAttributesMap(dependentTable: SymbolTable, domainType: DomainType) : IRelation? =
    dependentTableRelations[domainType.index][dependentTable]

  /**
   * Clears the per-table maps and relations; attributeDependencies and typeWithDependentAttributes
   * are kept.
   */
  fun cleanup() {
    dependentTableAttributesMap.forEach(MutableMap<*, *>::clear)
    dependentTableMissingAttributes.forEach(MutableMap<*, *>::clear)
    dependentTableRelations.forEach(MutableMap<*, IRelation>::clear)
  }

  /**
   * Marks the depender column's type as having dependents, then for each non-integer dependent
   * column records every tuple's depender value against its dependent value and that column's
   * type.
   */
  private fun addDependencies(relation: IImmutableRelation, dependentRange: IntRange, dependerIndex: Int) {
    typeWithDependentAttributes += relation.getDomainType(dependerIndex)
    val tuples = relation.getAttributes(this)
    for (i in dependentRange) {
      val dependentType = relation.getDomainType(i)
      if (dependentType.isIntegerType) continue
      for (tuple in tuples) {
        attributeDependencies.putValue(tuple[dependerIndex], tuple[i] to dependentType)
      }
    }
  }
}
