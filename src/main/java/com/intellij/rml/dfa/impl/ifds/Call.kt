/*
 * Describes one call site; argument entries and the result may be null, and isConstructor marks
 * constructor calls.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrIdentifier

class Call(
    val function: Function,
    val arguments: List<Pair<IrIdentifier, IrLocation>?>,
    val result: IrIdentifier?,
    val isConstructor: Boolean,
    val location: IrLocation
)
