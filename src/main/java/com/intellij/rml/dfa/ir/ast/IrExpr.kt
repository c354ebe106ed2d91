package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation

sealed class IrExpr {
  abstract val location: IrLocation
}

data class IrVarRefExpr(val variable: IrVarID, override val location: IrLocation) : IrExpr()

data class IrConstantExpr(val const: IrObjectID, override val location: IrLocation) : IrExpr()

/** A value the front end does not express, such as a lambda; no data flows through it. */
data class IrUnknownExpr(override val location: IrLocation) : IrExpr()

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
