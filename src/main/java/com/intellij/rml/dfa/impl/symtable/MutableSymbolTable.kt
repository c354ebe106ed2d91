package com.intellij.rml.dfa.impl.symtable

import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.attributes.IntAttribute
import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.providers.RmlProviderDescriptor
import com.intellij.util.containers.MultiMap

/**
 * A symbol table attributes are added to, each one taking the next free id of its type (keys are unique
 * within a type). With [trackSources] it also records why and from where each attribute was added.
 */
open class MutableSymbolTable(
  final override val typeManager: DomainTypeManager,
  val descriptor: RmlProviderDescriptor,
  private val trackSources: Boolean,
) : SymbolTable {
  /**
   * All three lists are indexed by DomainType.index. A type's ids are positions in its attributes
   * list, and [ids] maps each key back to that position.
   */
  private val attributes = List(typeManager.domainTypesCount) { mutableListOf<Attribute>() }
  private val ids = List(typeManager.domainTypesCount) { mutableMapOf<String, Int>() }
  private val sources = List(typeManager.domainTypesCount) { MultiMap<String, String>() }

  override val attributesSet: List<Collection<Attribute>> get() = attributes

  override fun getAttributesInfo(type: DomainType): AttributesInfo {
    // Integer types have no table: n bits number every value from 0 to 2^n - 1, so 4 bits give 16
    // values.
    if (type.isIntegerType) return AttributesInfo(type.bitLength, 1 shl type.bitLength)
    val count = attributes[type.index].size
    // With 5 attributes (ids 0..4) this gives 3 bits, leaving the all-ones code 7 free. With 4 it
    // still gives 3 bits, because code 3 is id 3. With 0 it gives 1 bit.
    return AttributesInfo(bitLengthFor(count), count)
  }

  override fun getAttribute(type: DomainType, id: Int): Attribute =
    if (type.isIntegerType) IntAttribute(id) else attributes[type.index][id]

  override fun getAttributeIntOrNull(type: DomainType, key: String): Int? =
    if (type.isIntegerType) key.toIntOrNull()
    else ids[type.index][key]

  override fun getAttributeInt(type: DomainType, key: String): Int =
    getAttributeIntOrNull(type, key) ?: throw DfaInternalException(toString(), "No attribute '$key' of type ${type.name}")

  override fun getAttributes(type: DomainType): List<Attribute> = attributes[type.index]

  /**
   * Adds [attribute] to [type] unless its key is already there; true when added. Integer types hold
   * their numbers without a table, so nothing is added to them.
   */
  fun addAttribute(attribute: Attribute, type: DomainType, reason: String, source: String): Boolean {
    if (type.isIntegerType) return false
    val typeIds = ids[type.index]
    if (typeIds.containsKey(attribute.key)) return false
    // The new id is the list size before appending, which keeps ids equal to list positions.
    typeIds[attribute.key] = attributes[type.index].size
    attributes[type.index] += attribute
    // Sources are keyed by attribute key rather than by id, so they stay valid after
    // sortAttributes renumbers.
    if (trackSources) sources[type.index].putValue(attribute.key, "$reason: $source")
    return true
  }

  /** Why and from where [attribute] was added; empty unless sources are tracked. */
  fun getSources(type: DomainType, attribute: Attribute): Collection<String> = sources[type.index][attribute.key]

  /**
   * Renumbers every attribute type: integer attributes first in ascending value, so comparing ids
   * compares values, then the rest by key.
   */
  open fun sortAttributes() {
    for (typeId in attributes.indices) {
      val sorted = attributes[typeId].sortedWith(
        compareBy<Attribute>({ it !is IntAttribute }, { (it as? IntAttribute)?.value }, { it.key }))
      attributes[typeId].clear()
      attributes[typeId] += sorted
      ids[typeId].clear()
      // Ids change here: an id taken before sorting may now name a different attribute.
      sorted.forEachIndexed { id, attribute -> ids[typeId][attribute.key] = id }
    }
  }

  override fun toString(): String = descriptor.toString()

  companion object {
    /** The fewest bits (at least one) whose all-ones code is above every id of [count] attributes. */
    fun bitLengthFor(count: Int): Int = maxOf(1, 32 - Integer.numberOfLeadingZeros(count))
  }
}
