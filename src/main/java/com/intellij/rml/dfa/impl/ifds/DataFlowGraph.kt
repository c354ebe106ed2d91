/*
 * Computes a function summary by walking a per-function data-flow graph from one start node (an
 * identifier plus access path) and recording which parameters, return values and global variables
 * it reaches, plus paths into sinks. `DataFlowGraph.process` runs a worklist over graph edges and
 * over call sites, taking callee effects from `Summaries.getSummary`. A `cameFrom` predecessor map
 * is filled during the walk and later read by `reconstructPath` to build a location path for each
 * output and sink. `collectCallees` and `getCallAffectedNode` are helpers that map call results
 * and constructor calls back into this graph.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrIdentifier
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.util.containers.MultiMap
import java.util.ArrayDeque

/**
 * `edgeFields` must hold an entry for every edge in `graph`, because `process` dereferences it
 * with `!!` for each outgoing edge.
 */
class DataFlowGraph(
        val graph: Graph<IrIdentifier>,
        val edgeFields: Map<Pair<IrIdentifier, IrIdentifier>, Set<Triple<EdgeAccessDelta, IrLocation, Boolean>>>,
        val calls: Map<IrIdentifier, List<Pair<Call, DependentVar>>>,
        val parameters: List<Pair<IrIdentifier, IrLocation>>,
        val returns: Map<IrIdentifier, IrLocation>,
        val sources: Map<Node, IrLocation>,
        val sinks: MultiMap<IrIdentifier, IrLocation>
) {
    /**
     * Maps each parameter identifier to its position; if an identifier appears twice, `associate`
     * keeps the later index.
     */
    val parameterIndices: Map<IrIdentifier, Int> = parameters.withIndex().associate { (idx, pair) -> pair.first to idx }

    /**
     * Breadth-first search with a queue, where each queued node carries a flag that allows
     * backward edges and backward call results; the flag is true only at the start when
     * `isBackwardMode` is set, and becomes true again after a backward edge or a field removal.
     */
    fun process(function: IrFunctionID, summaries: Summaries, startNode: Node, startLoc: IrLocation?, isBackwardMode: Boolean): Summary {
        // Start access paths longer than ten fields yield the empty summary, which bounds
        // recursion through ever-growing paths.
        if (startNode.accessPath.size > 10)
            return Summary.bottom

        // In backward mode, starting from a global variable declaration produces nothing.
        if (isBackwardMode) {
            val globalVar = summaries.globalVarDecls[startNode.id]
            if (globalVar != null) {
                return Summary.bottom
            }
        }

        val s = ArrayDeque<Pair<Node, Boolean>>()
        val processed = mutableMapOf<IrIdentifier, MutableSet<AccessPath>>()
        // Keeps one predecessor per node, together with the path segment that led to it; path
        // reconstruction depends on this map.
        val cameFrom = mutableMapOf<Node, Pair<Node, Path>>()
        val extraFunctions = mutableMapOf<IrIdentifier, List<IrFunctionID>>()
        var summariesSum = Summary.bottom
        val sinkPathPrefixes = mutableListOf<Pair<Node, Path>>()
        // Counts how many start fields the walk consumed; `Int.MAX_VALUE` marks that a field could
        // not be matched.
        var maxAPLength = 0

        s.add(startNode to isBackwardMode)
        processed[startNode.id] = mutableSetOf(startNode.accessPath)
        while (s.isNotEmpty()) {
            val (node, canGoBackward) = s.poll()
            val (v, accessPath) = node
            // For example, a start path of 3 fields reduced to 1 field gives 2.
            maxAPLength = maxOf(maxAPLength, startNode.accessPath.size - accessPath.size)

            // Identifiers that only appear in calls or sinks have no graph edges.
            val outNodes = if (graph.nodes().contains(v)) graph.outgoingNodes(v) else emptyList()
            val nextNodes = outNodes.flatMap { u ->
                edgeFields[v to u]!!.mapNotNull { (delta, loc, backward) ->
                    if (backward && (!canGoBackward || summaries.globalVarDecls[u] != null))
                        null
                    else {
                        val newAccessPath = accessPath.apply(getAccessPathDelta(delta))
                        if (newAccessPath != null)
                            // A `RemoveField` edge turns the flag on even for forward edges, so
                            // later backward edges are allowed from the new node.
                            Triple(Node(u, newAccessPath), backward || delta is EdgeAccessDelta.RemoveField, Path(listOf(loc)))
                        else {
                            // `apply` returned null, meaning the delta did not fit the current
                            // path; the summary then reports an unbounded field count.
                            maxAPLength = Int.MAX_VALUE
                            null
                        }
                    }
                }
            }.toMutableSet()

            for ((c, retVar) in calls[v] ?: emptyList()) {
                // Without the backward flag, only calls whose dependent variable is a parameter
                // are followed.
                if (canGoBackward || retVar is DependentVar.Parameter) {
                    val summary = summaries.getSummary(c.function, Output(retVar, accessPath), retVar is DependentVar.Return)
                    summariesSum += summary

                    for (output in summary.output) {
                        val next = getCallAffectedNode(c, output)
                        if (next != null) {
                            // A result counts as backward when it extends the current path at the
                            // front, e.g. current `[f]` and result `[g, f]`.
                            val backward = next.accessPath.endsWith(accessPath) && next.accessPath != accessPath
                            val locations = mutableListOf<IrLocation>()
                            val p = summary.pathToOutput[output]
                            // When the callee path has a real (non-stub) location, the call site
                            // is recorded on both sides of it.
                            if (p != null && p.locations.any { !it.isStub })
                                locations.add(c.location)
                            p?.let { locations.addAll(it.locations) }
                            locations.add(c.location)
                            if (retVar is DependentVar.Parameter) {
                                val argument = c.arguments[retVar.paramIdx]
                                argument?.second?.let { locations.add(it) }
                            }
                            val functions = p?.functions ?: emptyList()
                            nextNodes.add(Triple(next, backward, Path(locations, functions)))
                        }
                    }

                    if (retVar is DependentVar.Parameter) {
                        for (sinkPath in summary.pathsToSinks) {
                            val argument = c.arguments[retVar.paramIdx]
                            if (argument != null)
                                // Sinks reached inside the callee are attributed to the argument
                                // node at this call, with the call and argument locations
                                // appended.
                                sinkPathPrefixes.add(Node(argument.first, accessPath) to sinkPath + Path(listOf(c.location, argument.second), listOf(function)))
                        }
                    }

                    // The callee's field count is added on top of the fields consumed so far; an
                    // unbounded callee count makes this summary unbounded too.
                    maxAPLength = if (summary.accessPathFieldsUsedCnt == Int.MAX_VALUE)
                        Int.MAX_VALUE
                    else
                        maxOf(maxAPLength, startNode.accessPath.size - accessPath.size + summary.accessPathFieldsUsedCnt)
                }

                // For constructor calls, the constructor and its direct static callees are
                // attached to this node and to every predecessor that shares its access path, so
                // reconstructed paths list those functions.
                if (canGoBackward && c.isConstructor) {
                    val func = (c.function as Function.StaticFunction).id
                    val callees = collectCallees(func, 1, summaries)
                    extraFunctions[v] = callees

                    var cur = node
                    while (cameFrom[cur]?.first?.accessPath == node.accessPath) {
                        cur = cameFrom[cur]!!.first
                        extraFunctions[cur.id] = callees
                    }
                }
            }

            // A successor is skipped if its identifier already has an equal access path, or a
            // non-empty access path that is a prefix or suffix of the new one; empty recorded
            // paths block only an equal path.
            for ((u, backward, p) in nextNodes.filter { (u, backward, p) ->
                processed[u.id]?.all {
                    it != u.accessPath && (it.fields.isEmpty() || (!u.accessPath.startsWith(it) && !u.accessPath.endsWith(it)))
                } ?: true }) {
                processed.getOrPut(u.id) { mutableSetOf() }.add(u.accessPath)
                // Replaces an existing predecessor only when the old one had a longer access path
                // than the current node.
                if (cameFrom[u]?.let { it.first.accessPath.size > node.accessPath.size } ?: true)
                    cameFrom[u] = node to p
                s.add(u to backward)
            }
        }

        val processedNodes = processed.entries.flatMap { (id, aps) -> aps.map { ap -> Node(id, ap) } }
        // An output is built for every visited node that is a parameter, a return holder or a
        // global variable; `isAccessPathApplicable` then decides which of these outputs are kept.
        val outputs = run {
            val withParameters = processedNodes.map { (id, accessPath) ->
                parameterIndices[id]?.let { idx ->
                    Output(DependentVar.Parameter(idx), accessPath) to id
                }
            }.filterNotNull().toSet()
            val withReturn = withParameters + processedNodes.map { (id, accessPath) ->
                if (returns.containsKey(id))
                    Output(DependentVar.Return, accessPath) to id
                else null
            }.filterNotNull()
            val withGlobalVars = withReturn + processedNodes.mapNotNull { (id, accessPath) ->
                if (summaries.globalVarDecls.containsKey(id))
                    Output(DependentVar.GlobalVar(id as IrVarID), accessPath) to id
                else null
            }
            withGlobalVars.filter {
                summaries.isAccessPathApplicable(function, it.first)
            }.toSet()
        }

        for ((id, aps) in processed) {
            sinks[id].forEach { sink ->
                if (!summaries.extension.anyAccessPathInSink && aps.none { it.size == 0 } )
                    return@forEach
                sinkPathPrefixes.add(Node(id, aps.first { summaries.extension.anyAccessPathInSink || it.size == 0 }) to Path(listOf(sink), listOf(function)))
            }
        }

        val paths = outputs
                .mapNotNull { (output, id) ->
                    val prefix = if (output.depVar is DependentVar.Return)
                        // Return outputs start their path at the return location; other outputs
                        // start with no location.
                        Path(listOf(returns[id]!!), listOf(function))
                    else
                        Path(emptyList(), listOf(function))
                    reconstructPath(
                            startNode, startLoc, Node(id, output.accessPath), cameFrom, extraFunctions, prefix
                    )?.let { path ->
                        output to path
                    }
                }
                .toMap()

        val sinkPaths = sinkPathPrefixes.mapNotNull { (sink, prefix) ->
            reconstructPath(startNode, startLoc, sink, cameFrom, extraFunctions, prefix)
        }

        // Sink paths are deduplicated twice: once as a set and again by `getUniquePaths`.
        return Summary(outputs.map { (output, _) -> output }.toSet(), paths, sinkPaths.toSet().getUniquePaths(), maxAPLength)
    }

    /**
     * Translates a callee output into the caller's node, i.e. the argument, the call result or the
     * global itself; null when the argument or result is absent.
     */
    fun getCallAffectedNode(call: Call, output: Output): Node? {
        val id = when (val retScope = output.depVar) {
            is DependentVar.Parameter -> call.arguments[retScope.paramIdx]?.first
            is DependentVar.Return -> call.result
            is DependentVar.GlobalVar -> retScope.id
        }

        return id?.let { Node(it, output.accessPath) }
    }

    /**
     * Adding a field becomes a delta that prepends one field; removing a field becomes a delta
     * that expects one field to remove.
     */
    private fun getAccessPathDelta(delta: EdgeAccessDelta): AccessPathDelta {
        return when (delta) {
            is EdgeAccessDelta.NoChange -> AccessPathDelta.Empty
            is EdgeAccessDelta.AddField -> AccessPathDelta(AccessPath(listOf(delta.field)), AccessPath.Empty)
            is EdgeAccessDelta.RemoveField -> AccessPathDelta(AccessPath.Empty, AccessPath(listOf(delta.field)))
        }
    }

    /**
     * Follows `cameFrom` from `finish` toward `start`, appending each segment and collecting extra
     * functions. Returns null if the chain ends before reaching `start`. The result is the prefix,
     * then the segments from finish to start, then the start location.
     */
    private fun reconstructPath(start: Node, startLoc: IrLocation?, finish: Node, cameFrom: Map<Node, Pair<Node, Path>>, extraFunctions: Map<IrIdentifier, List<IrFunctionID>>, prefix: Path): Path? {
        var curPath = Path(emptyList())
        var cur = finish
        val allExtraFunctions = mutableSetOf<IrFunctionID>()
        while (cur != start) {
            allExtraFunctions.addAll(extraFunctions[cur.id] ?: emptySet())
            val (prevNode, path) = cameFrom[cur] ?: break
            cur = prevNode
            curPath += path
        }
        return if (cur == start) {
            prefix + curPath + Path(listOfNotNull(startLoc), allExtraFunctions.toList())
        } else null
    }

    /**
     * With depth 1, the result is every static callee in the function's graph followed by the
     * function itself; callees without a graph still count, and duplicates are kept.
     */
    private fun collectCallees(function: IrFunctionID, depth: Int, summaries: Summaries): List<IrFunctionID> {
        return if (depth > 0) {
            val graph = summaries.graphs[function]
            val callees = graph?.calls?.values?.flatten()?.map { it.first.function } ?: emptyList()
            callees
                    .filterIsInstance<Function.StaticFunction>()
                    .flatMap { collectCallees(it.id, depth - 1, summaries) }
                    .plus(function)
        } else listOf(function)
    }
}
