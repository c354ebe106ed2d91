package com.intellij.rml.dfa.ifds

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrExpr
import com.intellij.rml.dfa.ir.ast.IrFieldID
import com.intellij.rml.dfa.ir.ast.IrIdentifier
import com.intellij.rml.dfa.ir.ast.IrStatement

/**
 * Builds the data-flow graph of one function.
 */
interface SinkSourceGraphBuilder {
    /**
     * False for locations left out of the analysis.
     */
    fun filterLocation(location: IrLocation): Boolean

    /**
     * Data flows from `from` to `to` at statement; a null end adds nothing. With a field, the edge reads
     * `from.field` (isRead) or writes `to.field` (not isRead). bothWays also adds the reverse edge,
     * marked backward: it is followed only in alias search, after a field write.
     */
    fun addEdge(
        from: IrIdentifier?,
        to: IrIdentifier?,
        statement: IrStatement,
        field: IrFieldID? = null,
        isRead: Boolean = false,
        bothWays: Boolean = false,
    )

    /**
     * The node of a variable or constant expression, null for other expressions.
     */
    fun toID(expr: IrExpr): IrIdentifier?

    /**
     * Taint starts at id (with the access path's fields) at location.
     */
    fun addSource(id: IrIdentifier, location: IrLocation, accessPath: List<IrFieldID> = emptyList())

    /**
     * Taint reaching id at location ends a trace. With anyAccessPathInSink, an access path below
     * id reaches the sink too.
     */
    fun addSink(id: IrIdentifier, location: IrLocation)

    companion object {
        /**
         * Pseudo-fields for the keys and values of a map, applicable to any record type.
         */
        val mapKeysField = IrFieldID(Attribute("#mapKeys"))
        val mapValuesField = IrFieldID(Attribute("#mapValues"))
    }
}
