package com.intellij.rml.dfa.impl.ir.cfg

import com.intellij.rml.dfa.ir.ast.IrObjectID

/** A value the analysis holds for a variable, as a custom evaluation statement takes and gives it. */
sealed interface DfaValue {
  /** Any value at all. */
  object Unknown : DfaValue

  data class Constant(val value: IrObjectID) : DfaValue
}
