/*
 * Marks whether an edge leaves a field path unchanged, adds one field or removes one.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.ast.IrFieldID

sealed class EdgeAccessDelta {
    class NoChange : EdgeAccessDelta()
    class AddField(val field: IrFieldID) : EdgeAccessDelta()
    class RemoveField(val field: IrFieldID) : EdgeAccessDelta()
}
