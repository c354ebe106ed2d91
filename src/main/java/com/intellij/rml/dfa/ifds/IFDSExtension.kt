package com.intellij.rml.dfa.ifds

import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.ast.IrStatement

/**
 * Supplied by the caller: marks sources and sinks and may add its own edges for statements.
 */
interface IFDSExtension {
    /**
     * When true a sink is reached by its variable with any access path, not only by the variable itself.
     */
    val anyAccessPathInSink: Boolean

    /**
     * Called for every statement of every function before the default edges are added; returns true
     * when the statement was handled here, so the default edges are skipped.
     */
    fun addEdgesForInstruction(instruction: IrStatement, builder: SinkSourceGraphBuilder, environment: IrEnvironment?): Boolean
}
