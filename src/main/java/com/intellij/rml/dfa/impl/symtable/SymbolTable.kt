package com.intellij.rml.dfa.impl.symtable

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.domains.DomainTypeManager

/**
 * Bits a domain of some type takes and how many attributes it numbers. For attribute types the
 * all-ones code of [bitLength] bits is never an attribute id: it is the unlimited flag.
 */
data class AttributesInfo(val bitLength: Int, val numOfAttributes: Int)

/**
 * Numbers the attributes of every domain type: a relation's tuple value in a domain of type T is the id of
 * an attribute of T here. Integer types hold plain numbers, so their value `i` is `IntAttribute(i)`.
 */
interface SymbolTable {
  val typeManager: DomainTypeManager
  val availableTypesCnt: Int get() = typeManager.domainTypesCount

  /** Attributes of each type (by type index), in id order. */
  val attributesSet: List<Collection<Attribute>>

  fun getAttributesInfo(type: DomainType): AttributesInfo
  fun getAttribute(type: DomainType, id: Int): Attribute
  fun getAttributeIntOrNull(type: DomainType, key: String): Int?
  fun getAttributeInt(type: DomainType, key: String): Int
  fun getAttributes(type: DomainType): List<Attribute>
  /**
   * Looks the type up by its index, then calls the type-based overload.
   */
  fun getAttributes(typeId: Int): List<Attribute> = getAttributes(typeManager.getDomainType(typeId))
  /**
   * Tests by key only, through getAttributeIntOrNull, so any attribute with a stored key counts as
   * contained.
   */
  fun containsAttribute(typeId: Int, attribute: Attribute): Boolean =
    getAttributeIntOrNull(typeManager.getDomainType(typeId), attribute.key) != null
}
