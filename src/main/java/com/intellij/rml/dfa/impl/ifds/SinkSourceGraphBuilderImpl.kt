/*
 * Builds a data-flow graph for one IR function, with variables and constant-derived object IDs as
 * nodes. A caller passes each statement to addEdgesForInstruction along with the statement before
 * it, and reports sources and sinks through addSource and addSink. Assignments, field loads and
 * stores, map access, copies and joins become graph edges. Each edge's field effect, location and
 * direction are also stored in edgeFields. Calls and returns are not turned into edges; they are
 * recorded against the identifiers involved, and build packages everything into a DataFlowGraph.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ifds.SinkSourceGraphBuilder
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.ir.ast.IrConstantExpr
import com.intellij.rml.dfa.ir.ast.IrCopyStmt
import com.intellij.rml.dfa.ir.ast.IrExpr
import com.intellij.rml.dfa.ir.ast.IrFieldID
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrIdentifier
import com.intellij.rml.dfa.ir.ast.IrJoinStatement
import com.intellij.rml.dfa.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.ir.ast.IrMapGetStmt
import com.intellij.rml.dfa.ir.ast.IrMapSetStmt
import com.intellij.rml.dfa.ir.ast.IrNewRecordInstanceStmt
import com.intellij.rml.dfa.ir.ast.IrObjectID
import com.intellij.rml.dfa.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.utils.graph.GraphBuilder
import com.intellij.util.containers.MultiMap

/**
 * A null filteredLocations means every statement location passes filterLocation.
 */
internal class SinkSourceGraphBuilderImpl(val function: IrFunctionDecl, val filteredLocations: Set<IrLocation>?) : SinkSourceGraphBuilder {

    /**
     * Parameters are added as graph nodes at construction, so they appear in the graph even when
     * no edge touches them.
     */
    private val parameters = function.parameters.map { it.name to it.location }
    private val functionUsages = mutableMapOf<Function, MutableList<Pair<IrFunctionID, Call>>>()
    /**
     * Maps each identifier used as a call argument or call result to the calls it takes part in,
     * with the position it fills.
     */
    private val calls = mutableMapOf<IrIdentifier, MutableList<Pair<Call, DependentVar>>>()
    /**
     * Keeps one location per returned identifier, so a later return of the same identifier
     * replaces the earlier location.
     */
    private val returns = mutableMapOf<IrIdentifier, IrLocation>()
    /**
     * Sources are keyed by identifier plus access path, so one identifier can be a source under
     * several different paths.
     */
    private val sources = mutableMapOf<Node, IrLocation>()
    private val sinks = MultiMap<IrIdentifier, IrLocation>()
    private val builder = GraphBuilder<IrIdentifier>().apply { for (p in parameters) addNode(p.first) }
    /**
     * A set per directed pair, so an identical delta, location and direction triple is stored only
     * once.
     */
    private val edgeFields = mutableMapOf<Pair<IrIdentifier, IrIdentifier>, MutableSet<Triple<EdgeAccessDelta, IrLocation, Boolean>>>()

    override fun filterLocation(location: IrLocation) =
        filteredLocations == null || location in filteredLocations

    override fun addEdge(
        from: IrIdentifier?,
        to: IrIdentifier?,
        statement: IrStatement,
        field: IrFieldID?,
        isRead: Boolean,
        bothWays: Boolean,
    ) {
        // Expressions that toID cannot map, i.e. neither a variable reference nor a constant,
        // arrive here as null and the edge is dropped silently.
        if (from == null || to == null) return
        builder.addEdge(from, to)
        if (bothWays)
            builder.addEdge(to, from)
        // Example: a load x = r.f (isRead) stores AddField(f) on r->x; with bothWays it also
        // stores RemoveField(f) on x->r, flagged as backward.
        if (field != null) {
            addEdgeAccessDelta(
                from,
                to,
                if (isRead) EdgeAccessDelta.AddField(field) else EdgeAccessDelta.RemoveField(field),
                statement,
                false,
            )
            if (bothWays)
                addEdgeAccessDelta(
                    to,
                    from,
                    if (isRead) EdgeAccessDelta.RemoveField(field) else EdgeAccessDelta.AddField(field),
                    statement,
                    true,
                )
        } else {
            addEdgeAccessDelta(from, to, EdgeAccessDelta.NoChange(), statement, false)
            if (bothWays)
                addEdgeAccessDelta(to, from, EdgeAccessDelta.NoChange(), statement, true)
        }
    }

    private fun addEdgeAccessDelta(from: IrIdentifier, to: IrIdentifier, delta: EdgeAccessDelta, statement: IrStatement, isBackward: Boolean) {
        edgeFields.getOrPut(from to to) { mutableSetOf() }.add(Triple(delta, statement.location, isBackward))
    }

    // Constants become object IDs keyed by their attribute and location.
    override fun toID(expr: IrExpr) = when (expr) {
        is IrVarRefExpr -> expr.variable
        is IrConstantExpr -> IrObjectID(Attribute(expr.const.attr.key + ":" + expr.location))
        else -> null
    }

    /**
     * Arguments that are neither variable references nor constants become null in Call.arguments,
     * so the list keeps the same positions as the call site.
     */
    private fun processCall(func: Function, arguments: List<IrExpr>, result: IrVarID?, statement: IrStatement, isConstructor: Boolean) {
        val call = Call(
            func,
            arguments.map { arg ->
                if (arg is IrVarRefExpr)
                    arg.variable to arg.location
                else if (arg is IrConstantExpr)
                    // toID never returns null for a constant, so the non-null assertion holds.
                    toID(arg)!! to arg.location
                else null
            },
            result,
            isConstructor,
            statement.location,
        )
        // The usage is filed under the callee and paired with the name of the function being
        // built, not the callee's name.
        functionUsages.getOrPut(call.function) { mutableListOf() }.add(function.name to call)
        if (result != null) {
            builder.addNode(result)
            calls.getOrPut(result) { mutableListOf() }.add(call to DependentVar.Return)
        }
        // idx counts every argument, including ones toID cannot map, so Parameter(idx) matches the
        // position in Call.arguments.
        arguments.forEachIndexed { idx, arg ->
            val from = toID(arg)
            if (from == null) return@forEachIndexed
            builder.addNode(from)
            calls.getOrPut(from) { mutableListOf() }.add(call to DependentVar.Parameter(idx))
        }
    }

    override fun addSource(id: IrIdentifier, location: IrLocation, accessPath: List<IrFieldID>) {
        builder.addNode(id)
        sources[Node(id, AccessPath(accessPath))] = location
    }

    override fun addSink(id: IrIdentifier, location: IrLocation) {
        builder.addNode(id)
        // MultiMap keeps every sink location reported for the identifier, including repeats.
        sinks.putValue(id, location)
    }

    fun addEdgesForInstruction(inst: IrStatement, prevInst: IrStatement?) {
        // A filtered-out statement contributes nothing, not even graph nodes.
        if (!filterLocation(inst.location)) return
        when (inst) {
            is IrAssignmentStmt -> addEdge(toID(inst.value), inst.result, inst)
            is IrLoadStmt -> addEdge(inst.receiver, inst.result, inst, inst.field, isRead = true)
            is IrStoreStmt -> addEdge(toID(inst.value), inst.receiver, inst, inst.field, isRead = false)
            is IrMapGetStmt -> addEdge(
                inst.map,
                inst.result,
                inst,
                SinkSourceGraphBuilder.mapValuesField,
                isRead = true,
            )
            is IrMapSetStmt -> {
                (inst.key as? IrVarRefExpr)?.let { key ->
                    addEdge(key.variable, inst.map, inst, SinkSourceGraphBuilder.mapKeysField, isRead = false)
                }
                // A map key is linked only when it is a variable reference; constant keys are
                // ignored, while the value is always linked.
                addEdge(inst.value, inst.map, inst, SinkSourceGraphBuilder.mapValuesField, isRead = false)
            }
            is IrCopyStmt -> addEdge(inst.source, inst.dest, inst)

            is IrStaticCallStmt -> {
                // A resultless call on the record just created by the previous instruction is its constructor.
                val isConstructor =
                    inst.arguments.isNotEmpty() &&
                            inst.result == null && prevInst is IrNewRecordInstanceStmt &&
                            inst.arguments[0].let { it is IrVarRefExpr && it.variable == prevInst.result }
                // Example: r = new R followed by init(r, a) with no result is marked as a
                // constructor; the same call with a result is not.
                processCall(Function.StaticFunction(inst.callee), inst.arguments, inst.result, inst, isConstructor)
            }

            is IrVirtualCallStmt -> {
                val func = Function.VirtualFunction(inst.receiverDeclaredRecord, inst.signature)
                // The receiver is placed first, so for virtual calls Parameter(0) is the receiver
                // and declared arguments start at index 1.
                processCall(func, listOf(inst.receiver) + inst.arguments, inst.result, inst, isConstructor = false)
            }

            is IrJoinStatement -> {
                // Each joined input gets its own edge into the result.
                inst.exprs.forEach { x -> addEdge(toID(x), inst.result, inst) }
            }
            is IrReturnStmt -> {
                val from = toID(inst.value)
                // A return whose value cannot be mapped records nothing; this return exits
                // addEdgesForInstruction, not only the when branch.
                if (from == null) return
                builder.addNode(from)
                returns[from] = inst.location
            }

            else -> {}
        }
    }

    /**
     * Appends this function's usages after those already in the shared map; for example, 2
     * existing usages plus 3 local ones leave a new list of 5.
     */
    fun build(allFunctionUsages: MutableMap<Function, List<Pair<IrFunctionID, Call>>>): DataFlowGraph {
        for ((function, usages) in functionUsages) {
            val list = allFunctionUsages[function] ?: emptyList()
            allFunctionUsages[function] = list + usages
        }
        return DataFlowGraph(builder.graph, edgeFields, calls, parameters, returns, sources, sinks)
    }
}
