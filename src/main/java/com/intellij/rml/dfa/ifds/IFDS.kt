package com.intellij.rml.dfa.ifds

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrFunctionID

/**
 * Result of a taint analysis run: the traces from sources to sinks.
 */
interface IFDS {
    /**
     * Share (in percent) of the project's functions named by the last getRefinedFunctions call.
     */
    val refiningRate: Int

    fun hasPath(): Boolean

    /**
     * Each trace's locations in order from the source to the sink.
     */
    fun getPaths(): List<List<IrLocation>>

    /**
     * The functions the traces pass through; also updates refiningRate.
     */
    fun getRefinedFunctions(): Set<IrFunctionID>
}
