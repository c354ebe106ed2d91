/*
 * Builds a data-flow graph for each function of an IR project and answers, with memoization, which
 * outputs a function's dependent variable reaches. It then joins these per-function summaries
 * across call sites and global-variable users into source-to-sink paths. The constructor indexes
 * globals, functions, records and fields, and builds each graph from the function's instructions.
 * getSummary and compute share a cache and a processing set, and the set cuts off recursive calls.
 * processSources starts from each graph's sources and climbs through process and processNext,
 * which share a per-function path cache and recursion guard.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.openapi.progress.ProgressManager
import com.intellij.rml.dfa.ifds.IFDSExtension
import com.intellij.rml.dfa.ifds.SinkSourceGraphBuilder
import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.ir.ast.IrFieldDecl
import com.intellij.rml.dfa.ir.ast.IrFieldID
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrGlobalVarDecl
import com.intellij.rml.dfa.ir.ast.IrIdentifier
import com.intellij.rml.dfa.ir.ast.IrPrimitiveType
import com.intellij.rml.dfa.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.ir.ast.IrRecordID
import com.intellij.rml.dfa.ir.ast.IrRecordType
import com.intellij.rml.dfa.ir.ast.IrRecursiveVisitor
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.util.containers.MultiMap
import java.util.ArrayDeque

class Summaries(private val project: IrProject, val extension: IFDSExtension, filteredLocations: Set<IrLocation>?, environment: IrEnvironment?) {
    /**
     * Keyed by each called Function form, holding (calling function ID, Call) pairs; it is filled
     * through builder.build and read by the loop at the end of init.
     */
    private val functionUsages = mutableMapOf<Function, List<Pair<IrFunctionID, Call>>>()
    /**
     * For each global variable, the functions whose bodies mention it; process uses it to continue
     * a path whose output is a global.
     */
    private val globalVarUsages = mutableMapOf<IrVarID, MutableSet<IrFunctionID>>()
    /**
     * Reverse index from a concrete function ID to every static or virtual call form that may
     * resolve to it, used to find callers of a callee.
     */
    private val functions = MultiMap<IrFunctionID, Function>()

    private val functionDecls = mutableMapOf<IrFunctionID, IrFunctionDecl>()
    val globalVarDecls = mutableMapOf<IrVarID, IrGlobalVarDecl>()
    private val recordDecls = mutableMapOf<IrRecordID, IrRecordDecl>()
    private val fields = mutableMapOf<IrFieldID, MutableList<Pair<IrRecordID, IrFieldDecl>>>()
    /**
     * Memo for findSuperRecords; each stored set also contains the record itself.
     */
    private val recordToSuperRecords = mutableMapOf<IrRecordID, Set<IrRecordID>>()

    val graphs = mutableMapOf<IrFunctionID, DataFlowGraph>()
    private val cache = mutableMapOf<CacheKey, Summary>()
    /**
     * Functions whose summary is being computed; re-entering one yields bottom, so recursion adds
     * nothing instead of looping.
     */
    private val processing = mutableSetOf<Function>()

    init {
        // Globals are indexed before any function is visited, so that the visitor below can tell
        // global IDs from locals.
        for (globalVar in project.declarations.filterIsInstance<IrGlobalVarDecl>()) {
            globalVarDecls[globalVar.name] = globalVar
        }
        for (function in project.declarations.filterIsInstance<IrFunctionDecl>()) {
            val builder = SinkSourceGraphBuilderImpl(function, filteredLocations)

            // Blocks are flattened, so the previous instruction passed at idx - 1 may come from
            // the preceding block, and is null for the first one.
            val instructions = function.body.blocks.flatMap { it.instructions }
            for ((idx, inst) in instructions.withIndex()) {
                // The extension gets the first chance at each instruction; the builder's default
                // edges are added only when it returns false.
                if (!extension.addEdgesForInstruction(inst, builder, environment)) {
                    builder.addEdgesForInstruction(inst, instructions.getOrNull(idx - 1))
                }
            }

            function.accept(object : IrRecursiveVisitor() {
                override fun visitVarID(varID: IrVarID) {
                    if (globalVarDecls.containsKey(varID)) {
                        globalVarUsages.getOrPut(varID) { mutableSetOf() }.add(function.name)
                    }
                }
            })

            graphs[function.name] = builder.build(functionUsages)
            functionDecls[function.name] = function
        }

        // One field name may be declared in several records, so every (record, declaration) pair
        // is kept.
        for (record in project.declarations.filterIsInstance<IrRecordDecl>()) {
            recordDecls[record.name] = record
            for (field in record.fields) {
                fields.getOrPut(field.name) { mutableListOf() }.add(record.name to field)
            }
        }

        // Each called function is mapped back from every concrete ID it may resolve to, so callers
        // can be found from a callee ID; an ID reached in several ways keeps every form.
        for (function in functionUsages.keys) {
            when (function) {
                is Function.StaticFunction -> {
                    functions.putValue(function.id, function)
                }

                is Function.VirtualFunction -> {
                    // A virtual call is registered under each ID in its target hierarchy, so a
                    // lookup by any override finds it.
                    for (functionId in project.resolveTargetHierarchy(function.record, function.signature)) {
                        functions.putValue(functionId, function)
                    }
                }
            }
        }
    }

    /**
     * Cancellation is checked on every call, including the nested ones from compute, so long
     * analyses stay interruptible.
     */
    fun getSummary(function: Function, output: Output, isBackwardMode: Boolean): Summary {
        ProgressManager.checkCanceled()

        // Only static functions are type-checked here; a virtual one is checked per resolved
        // target when compute calls back into getSummary.
        if (function is Function.StaticFunction && !isAccessPathApplicable(function.id, output)) {
            return Summary.bottom
        } else if (processing.contains(function)) {
            return Summary.bottom
        }

        // The direction is part of the key, so forward and backward results for the same output
        // are cached apart.
        val key = CacheKey(function, output, isBackwardMode)
        cache[key]?.let { return it }

        return compute(function, output, isBackwardMode).also {
            cache[key] = it
        }
    }

    private fun compute(function: Function, output: Output, isBackwardMode: Boolean): Summary {
        processing.add(function)
        val accessPath = output.accessPath

        val result = when (function) {
            is Function.StaticFunction -> {
                // Reuses the summary for the path without its last field: for a path [a, b], a
                // cached summary for [a] whose field count is not Int.MAX_VALUE is extended with
                // b. The function is removed from processing before returning, because it was
                // added above.
                if (accessPath.size > 0 && extension.anyAccessPathInSink) {
                    val summary = cache[CacheKey(function, Output(output.depVar, accessPath.dropLast()), isBackwardMode)]
                    if (summary != null && summary.accessPathFieldsUsedCnt != Int.MAX_VALUE) {
                        processing.remove(function)
                        return summary.append(accessPath.fields[accessPath.size - 1])
                    }
                }
                val graph = graphs[function.id]!!
                when (val depVar = output.depVar) {
                    is DependentVar.Parameter -> {
                        // A parameter index past the graph's parameters gives bottom rather than
                        // failing.
                        if (depVar.paramIdx < graph.parameters.size) {
                            val (id, loc) = graph.parameters[depVar.paramIdx]
                            graph.process(function.id, this, Node(id, accessPath), loc, isBackwardMode)
                        } else {
                            Summary.bottom
                        }
                    }

                    is DependentVar.Return -> {
                        // Every return identifier becomes a start node with the same access path,
                        // and their summaries are joined with plus, starting from bottom.
                        val startNodes = graph.returns.keys.map { Node(it, accessPath) }
                        startNodes.fold(Summary.bottom) { acc, startNode ->
                            acc.plus(graph.process(function.id, this, startNode, graph.returns[startNode.id], isBackwardMode))
                        }
                    }

                    is DependentVar.GlobalVar -> {
                        graph.process(function.id, this, Node(depVar.id, accessPath), null, isBackwardMode)
                    }
                }
            }

            is Function.VirtualFunction -> {
                val functionIds = project.resolveTargetHierarchy(function.record, function.signature)
                // The union over all resolved targets, each taken through getSummary, so caching
                // and the recursion cut-off apply per target.
                functionIds.fold(Summary.bottom) { acc, functionId ->
                    acc.plus(getSummary(Function.StaticFunction(functionId), output, isBackwardMode))
                }
            }
        }

        // Cleared before the follow-up below, so that call is not cut off as recursive.
        processing.remove(function)

        // When fewer fields were used than the path holds, the summary for the path without its
        // last field is also computed. Its value is discarded here; the call only fills the cache
        // that the reuse step above reads. For example, a path of two fields of which one is used
        // caches the one-field summary too.
        if (result.accessPathFieldsUsedCnt < accessPath.size) {
            getSummary(function, Output(
                output.depVar,
                accessPath.dropLast()
            ), isBackwardMode)
        }

        return result
    }

    private data class CacheKey(val function: Function, val output: Output, val isBackwardMode: Boolean)

    /**
     * A null mainFilePath keeps every path; otherwise only paths with at least one location in
     * that file are returned.
     */
    fun processSources(mainFilePath: String?): Set<Path> {
        val pathsToSinks = mutableSetOf<Path>()

        for ((function, graph) in graphs) {
            // The path cache and recursion guard are fresh for each function whose sources are
            // walked.
            val pathsCache = mutableMapOf<Pair<IrFunctionID, Node>, Set<Path>>()
            val recursionGuard = mutableSetOf<Pair<IrFunctionID, IrIdentifier>>()

            for ((source, location) in graph.sources) {
                pathsToSinks.addAll(process(function, graph, source, location, false, pathsCache, recursionGuard)
                    .filter { mainFilePath == null || it.locations.any { loc -> loc.filePath == mainFilePath } }
                )
            }
        }

        return pathsToSinks
    }

    private fun process(
        function: IrFunctionID,
        graph: DataFlowGraph,
        startNode: Node,
        startLoc: IrLocation?,
        isBackwardMode: Boolean,
        pathsCache: MutableMap<Pair<IrFunctionID, Node>, Set<Path>>,
        recursionGuard: MutableSet<Pair<IrFunctionID, IrIdentifier>>
    ): Set<Path> {
        // Caps the paths gathered per start node.
        val maxPathsCount = 100

        val recursionGuardKey = function to startNode.id
        // The guard marks this (function, identifier) pair while its callers are explored, so
        // processNext skips it instead of cycling.
        recursionGuard.add(recursionGuardKey)
        val summary = graph.process(function, this, startNode, startLoc, isBackwardMode)
        var pathToSinks = summary.pathsToSinks.toMutableSet()
        // A global output continues in every function that mentions the global; any other output
        // continues at every call site of this function.
        if (summary.output.isNotEmpty()) {
            for (output in summary.output) {
                when (val depVar = output.depVar) {
                    is DependentVar.GlobalVar -> {
                        val globalVarUsages = globalVarUsages[depVar.id] ?: emptyList()
                        for (function in globalVarUsages) {
                            processNext(recursionGuard, pathsCache, summary, pathToSinks, maxPathsCount, function, Node(depVar.id, output.accessPath), output, null)
                        }
                    }

                    else -> {
                        // Every call form resolving to this ID contributes its call sites.
                        val functionUsages = functions[function].flatMap { functionUsages[it].orEmpty() }
                        for ((function, call) in functionUsages) {
                            val graph = graphs[function]
                            if (graph != null) {
                                // Call sites where the output affects no node in the caller are
                                // skipped.
                                graph.getCallAffectedNode(call, output)?.let {
                                    processNext(recursionGuard, pathsCache, summary, pathToSinks, maxPathsCount, function, it, output, call.location)
                                }
                            }
                        }
                    }
                }
                if (pathToSinks.size >= maxPathsCount) {
                    break
                }
            }
        }

        if (pathToSinks.isNotEmpty()) {
            val decl = functionDecls[function]!!
            // For a private function, every private caller reached transitively, plus the function
            // itself, is added to the functions of each path found.
            if (decl.isPrivate) {
                // Collect the chain of private callers through which this function is reachable
                val queue = ArrayDeque<IrFunctionID>()
                queue.add(function)
                val processed = mutableSetOf<IrFunctionID>()
                while (queue.isNotEmpty()) {
                    val callee = queue.poll()
                    processed.add(callee)

                    val functionUsages = functions[callee].flatMap { functionUsages[it].orEmpty() }
                    for ((caller, _) in functionUsages) {
                        if (functionDecls[caller]?.isPrivate == true && !processed.contains(caller)) {
                            queue.add(caller)
                        }
                    }
                }
                // Each path keeps its locations and gains the collected private functions.
                pathToSinks = pathToSinks.map { (locs, funcs) -> Path(locs, funcs + processed) }.toMutableSet()
            }
        }

        // Removed afterwards, so other branches may explore the same pair again.
        recursionGuard.remove(recursionGuardKey)

        // The cache keeps the full set, while callers get at most 100 paths, the shortest by
        // location count first.
        pathsCache[function to startNode] = pathToSinks
        return pathToSinks
            .sortedBy { it.locations.size }
            .take(maxPathsCount)
            .toSet()
    }

    private fun processNext(
        recursionGuard: MutableSet<Pair<IrFunctionID, IrIdentifier>>,
        pathsCache: MutableMap<Pair<IrFunctionID, Node>, Set<Path>>,
        summary: Summary,
        pathToSinks: MutableSet<Path>,
        maxPathsCount: Int,
        function: IrFunctionID,
        next: Node,
        output: Output,
        extraLocation: IrLocation?
    ) {
        val graph = graphs[function]
        if (graph != null && function to next.id !in recursionGuard) {
            // The caller is walked backward when the output carries a non-empty access path; a
            // cached result for the same node is reused.
            val callerPaths = pathsCache[function to next] ?: process(function, graph, next, null, output.accessPath.size > 0, pathsCache, recursionGuard)
            // Only outputs with a recorded in-function path are joined; for a call, the call's
            // location sits between the caller's path and the inner path.
            val pathToOutput = summary.pathToOutput[output]
            if (pathToOutput != null) {
                for (path in callerPaths) {
                    pathToSinks.add(if (extraLocation != null) {
                        path.plus(Path(listOf(extraLocation))).plus(pathToOutput)
                    } else {
                        path.plus(pathToOutput)
                    })
                    if (pathToSinks.size >= maxPathsCount) {
                        break
                    }
                }
            }
        }
    }

    /**
     * Recursive and memoized; the result always includes the record, and an unknown record yields
     * only itself. If C extends B and B extends A, C gives {A, B, C}.
     */
    fun findSuperRecords(record: IrRecordID): Set<IrRecordID> {
        return recordToSuperRecords.getOrPut(record) {
            (recordDecls[record]
                ?.superRecords?.flatMap { findSuperRecords(it) }
                ?.toSet()
                ?: emptySet()) + record
        }
    }

    /**
     * Returns the first declaration of that field name whose record is declRecord, a subtype of
     * it, or a supertype of it.
     */
    fun findField(declRecord: IrRecordID, field: IrFieldID): IrFieldDecl? {
        return fields[field]?.firstNotNullOfOrNull { (record, decl) ->
            decl.takeIf { record == declRecord || declRecord in findSuperRecords(record) || record in findSuperRecords(declRecord) }
        }
    }

    /**
     * Walks the access path through the declared types. An unknown starting type or an untyped
     * field accepts, and a map key or value field accepts at once. A non-record type before a
     * field, or an unknown field, rejects. Otherwise the check fails only when the final type is
     * primitive, so an empty path on a primitive parameter returns false.
     */
    fun isAccessPathApplicable(functionID: IrFunctionID, output: Output): Boolean {
        var type = when (val depVar = output.depVar) {
            is DependentVar.Parameter -> {
                val parameters = functionDecls[functionID]?.parameters
                val paramIdx = depVar.paramIdx
                if (parameters != null && paramIdx < parameters.size) parameters[paramIdx].type else null
            }
            is DependentVar.Return -> functionDecls[functionID]?.returnType
            is DependentVar.GlobalVar -> globalVarDecls[depVar.id]?.type
        } ?: return true

        for (field in output.accessPath.fields) {
            if (type !is IrRecordType) {
                return false
            }

            if (field == SinkSourceGraphBuilder.mapKeysField || field == SinkSourceGraphBuilder.mapValuesField) {
                return true
            }
            val decl = findField(type.record, field) ?: return false
            type = decl.type ?: return true
        }
        return type != IrPrimitiveType
    }
}
