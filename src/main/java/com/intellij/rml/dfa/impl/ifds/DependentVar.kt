/*
 * Identifies a parameter by index, the return value or a global variable.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.ast.IrVarID

sealed interface DependentVar {
    data class Parameter(val paramIdx: Int) : DependentVar
    object Return : DependentVar
    data class GlobalVar(val id: IrVarID) : DependentVar
}
