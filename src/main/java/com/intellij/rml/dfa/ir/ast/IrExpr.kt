package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation

/** An operand; a front end may add kinds of its own, through which no data is tracked. */
abstract class IrExpr {
  abstract val location: IrLocation
}

/**
 * The only operand that holds a var ID; mappers rewrite no other kind.
 */
data class IrVarRefExpr(val variable: IrVarID, override val location: IrLocation) : IrExpr()

/**
 * Names an object, not a variable, so cloning and var ID visits pass it by.
 */
data class IrConstantExpr(val const: IrObjectID, override val location: IrLocation) : IrExpr()

sealed class IrCondition {
  abstract val location: IrLocation
}

data class IrComparisonCondition(
  val left: IrExpr,
  val right: IrExpr,
  val kind: Kind,
  override val location: IrLocation,
) : IrCondition() {
  enum class Kind { Equal, NotEqual, Less, LessOrEqual, Greater, GreaterOrEqual }
}

/** How a reference taken to a variable is used: read through, written through, or both. */
enum class IrReferenceKind { Read, Write, ReadWrite }
