package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.attributes.Attribute

/** A name in the IR; two identifiers are equal when they are of one kind and have equal attributes. */
abstract class IrIdentifier(val attr: Attribute) {
  /**
   * The class check keeps apart, e.g., a var ID and a field ID with equal attributes.
   */
  override fun equals(other: Any?): Boolean =
    other is IrIdentifier && other.javaClass == javaClass && other.attr == attr

  /**
   * Hashing attr alone agrees with equals, since equal identifiers always have equal attributes.
   */
  override fun hashCode(): Int = attr.hashCode()

  /**
   * Shows only the key, so IDs of different kinds may print alike.
   */
  override fun toString(): String = attr.key
}

/** A variable: local, parameter or global. */
class IrVarID(attr: Attribute) : IrIdentifier(attr)

/** An object that is no variable, such as a constant. */
class IrObjectID(attr: Attribute) : IrIdentifier(attr)

class IrFieldID(attr: Attribute) : IrIdentifier(attr)

class IrFunctionID(attr: Attribute) : IrIdentifier(attr)

class IrRecordID(attr: Attribute) : IrIdentifier(attr)
