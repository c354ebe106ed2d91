/*
 * A value named by a string key; two attributes are equal only with the same runtime class and
 * key.
 */
package com.intellij.rml.dfa.attributes

open class Attribute(val key: String) {
  /**
   * Because the classes must match, IntAttribute(5) never equals Attribute("5"), even though both
   * keys are "5".
   */
  override fun equals(other: Any?): Boolean = other is Attribute && other.javaClass == javaClass && other.key == key
  override fun hashCode(): Int = key.hashCode()
  override fun toString(): String = key
}
