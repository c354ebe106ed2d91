/*
 * Call target: a static function by ID, or a virtual one by optional record and signature.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrRecordID

sealed interface Function {
    data class StaticFunction(val id: IrFunctionID) : Function
    data class VirtualFunction(val record: IrRecordID?, val signature: String) : Function
}
