/*
 * Builds a path-sensitive copy of a control flow graph in which each statement may be represented
 * by several integer contexts, keeping facts from different paths apart. Per-variable traces of
 * writes reaching reads and of branches reaching later branches mark each statement Split, Keep or
 * Shrink. buildJumpsOrder then lists the edges in topological order, treating each loop as a unit.
 * Walking those edges creates or reuses contexts according to the marks. Inputs that are too
 * large, or that need too many contexts, yield null.
 */
package com.intellij.rml.dfa.impl.transform

import com.intellij.openapi.diagnostic.Logger
import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.utils.graph.CFGAlgorithmsImpl
import com.intellij.rml.dfa.transform.PathSensitiveCfgDescription
import com.intellij.rml.dfa.transform.PathSensitiveCfgProcessor
import com.intellij.rml.dfa.transform.Result
import com.intellij.rml.dfa.utils.Cancellation
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.IntGraphBuilder
import com.intellij.util.containers.MultiMap
import java.util.PriorityQueue

class PathSensitiveCfgProcessorImpl : PathSensitiveCfgProcessor {
  companion object {
    private val LOG: Logger = Logger.getInstance(PathSensitiveCfgProcessor::class.java.name)
  }

  /**
   * Split gives each incoming source context its own target context; Keep does so only on the
   * first edge reaching a statement; Shrink collapses the statement into one context.
   */
  private enum class SplitMode {
    Split,
    Keep,
    Shrink,
  }

  override fun <NodeT, ID> buildPathSensitiveCfgInt(
    function: Attribute,
    controlFlowGraph: ControlFlowGraph<NodeT>,
    description: PathSensitiveCfgDescription<NodeT, ID>,
    contextSensitivity: Boolean,
    cancellation: Cancellation,
  ): Result<NodeT>? {
    if (controlFlowGraph.graph.nodes().size >= 3000) {
      return null
    }
    val algorithms = CFGAlgorithmsImpl(controlFlowGraph)
    val reads = description.reads
    val branches = description.branches
    val writes = description.writes
    val splitNodes = description.splitNodes

    val stmtToBranch: MultiMap<NodeT, ID> = MultiMap()
    val stmtToRead: MultiMap<NodeT, ID> = MultiMap()
    val stmtToWrite: MultiMap<NodeT, ID> = MultiMap()
    // Branch conditions count as reads, so a write that reaches a branch also keeps its path
    // separate.
    for ((stmt, variable) in (reads + branches)) {
      stmtToRead.putValue(stmt, variable)
    }
    for ((stmt, variable) in (writes)) {
      stmtToWrite.putValue(stmt, variable)
    }
    for ((stmt, variable) in (branches)) {
      stmtToBranch.putValue(stmt, variable)
    }

    val graph = controlFlowGraph.graph
    val reachableNodes: MutableSet<NodeT> = mutableSetOf()

    fun traverseCfg(node: NodeT) {
      if (node !in reachableNodes) {
        reachableNodes.add(node)
        graph.get(node).forEach { traverseCfg(it) }
      }
    }

    traverseCfg(controlFlowGraph.startNode)

    val stmtSplitMode: MutableMap<NodeT, SplitMode> = graph.nodes().associateWith { SplitMode.Shrink }.toMutableMap()
    // Targets of conditional jumps start as Keep, so each branch arm gets fresh contexts.
    description.conditionalJumps.forEach { stmtSplitMode[it.second] = SplitMode.Keep }
    val postDominators: Map<NodeT, NodeT> = algorithms.postDominators

    splitNodes.forEach { stmtSplitMode[it] = SplitMode.Split }

    // Returns whether a read of variable is reachable from stmt without passing another write to
    // it, and marks the successors on such paths as Keep. The memo remembers which write first
    // explored each pair. If a later write meets a pair already known to reach a read, two writes
    // converge there and the statement becomes Split. For example, writes at A and B both flowing
    // into C before a read mark C as Split.
    fun propagateWrites(propagatedWrites: MutableMap<Pair<NodeT, ID>, Pair<Boolean, NodeT>>, startStmt: NodeT, stmt: NodeT, variable: ID): Boolean {
      cancellation.checkCancelled()
      val known = propagatedWrites[stmt to variable]
      if (known != null) {
        if (known.first && known.second != startStmt) {
          stmtSplitMode[stmt] = SplitMode.Split
        }
        return known.first
      }
      // This provisional false entry ends recursion around loops.
      propagatedWrites[stmt to variable] = false to startStmt
      var res = variable in stmtToRead[stmt]
      graph.get(stmt).filter { variable !in stmtToWrite[it] }.forEach {
        if (propagateWrites(propagatedWrites, startStmt, it, variable)) {
          if (stmtSplitMode[it] != SplitMode.Split) {
            stmtSplitMode[it] = SplitMode.Keep
          }
          res = true
        }
      }
      propagatedWrites[stmt to variable] = res to startStmt
      return res
    }

    // A single memo is shared by all writes, which is how converging writes are detected.
    val propagatedWrites: MutableMap<Pair<NodeT, ID>, Pair<Boolean, NodeT>> = mutableMapOf()
    writes.filter { (stmt, _) -> stmt in reachableNodes }.forEach { (stmt, variable) ->
      propagateWrites(propagatedWrites, stmt, stmt, variable)
    }

    // Returns whether another branch on the same variable is reachable without an intervening
    // write. Successors on such paths are marked Split, so the first branch's outcome stays
    // separated up to the second branch.
    fun propagateCondition(stmt: NodeT, variable: ID, processed: MutableMap<NodeT, Boolean>): Boolean {
      cancellation.checkCancelled()
      val known = processed[stmt]
      if (known != null) {
        return known
      }
      processed[stmt] = false
      var res = variable in stmtToBranch[stmt]
      graph.get(stmt).filter { variable !in stmtToWrite[it] }.forEach {
        if (propagateCondition(it, variable, processed)) {
          stmtSplitMode[it] = SplitMode.Split
          res = true
        }
      }
      processed[stmt] = res
      return res
    }

    for ((stmt, variable) in branches) {
      cancellation.checkCancelled()
      // Seeding the memo with the post-dominator as false stops the search where the branch arms
      // rejoin.
      val key = postDominators[stmt] ?: stmt
      propagateCondition(stmt, variable, mutableMapOf(key to false))
    }

    val notTakenLoops = algorithms.loopEntryNodes.toMutableSet()

    // The result must have exactly one start context and one exit context, which is checked below.
    stmtSplitMode[controlFlowGraph.startNode] = SplitMode.Shrink
    stmtSplitMode[controlFlowGraph.exitNode] = SplitMode.Shrink

    val jumpsInOrder = buildJumpsOrder(cancellation, notTakenLoops, algorithms, graph.nodes(), graph.edges())

    var curContext = 0
    val statementContexts: MultiMap<NodeT, Int> = MultiMap()
    val processedEdges = mutableSetOf<Pair<NodeT, NodeT>>()
    val sensitiveStmtGraphBuilder: IntGraphBuilder = IntGraphBuilder()

    algorithms.startNodes.forEach { node ->
      sensitiveStmtGraphBuilder.addNode(curContext)
      statementContexts.putValue(node, curContext)
      curContext++
    }

    for ((fromNode, toNode) in jumpsInOrder) {
      // An edge seen again, or any edge when contextSensitivity is off, only maps onto existing
      // contexts. Loop condition edges are emitted twice, once by the recursive ordering and once
      // after the back edges.
      val splitMode: SplitMode? = if (contextSensitivity && (fromNode to toNode !in processedEdges)) {
        stmtSplitMode[toNode]
      }
      else {
        SplitMode.Shrink
      }
      processedEdges += (fromNode to toNode)
      val fromContexts: List<Int> = statementContexts[fromNode].toList()
      var toContexts: List<Int> = statementContexts[toNode].toList()
      val toContextsEmpty = toContexts.isEmpty()
      if (splitMode == SplitMode.Shrink && fromContexts.isNotEmpty() && toContextsEmpty) {
        statementContexts.putValue(toNode, curContext)
        toContexts = listOf(curContext)
        curContext++
      }
      for (i in fromContexts.indices) {
        cancellation.checkCancelled()
        val fromContext = fromContexts[i]
        val toContext: Int
        // A Split target gains contexts while it has at most 8, so it can end with 9. Self loops
        // never create contexts. Otherwise source i of n maps to target index i*m/n; for example,
        // 4 sources onto 2 targets give 0, 0, 1, 1.
        if (((splitMode == SplitMode.Split && statementContexts[toNode].size <= 8) || (splitMode == SplitMode.Keep && toContextsEmpty)) && fromNode != toNode) {
          toContext = curContext
          curContext++
          statementContexts.putValue(toNode, toContext)
          if (curContext >= 3000) {
            LOG.warn("$function: Too many DFA contexts used: $curContext")
            return null
          }
        }
        else {
          // map source contexts proportionally onto the existing target contexts
          toContext = toContexts.getOrElse(((i.toLong() * toContexts.size) / fromContexts.size).toInt()) {
            LOG.warn("$function: Too many DFA contexts used: $curContext")
            return null
          }
        }
        sensitiveStmtGraphBuilder.addEdge(fromContext, toContext)
      }
    }

    // Every statement, reachable or not, must have received a context during the edge walk.
    for (node in graph.nodes()) {
      if (statementContexts[node].isEmpty()) {
        throw DfaInternalException()
      }
    }

    val startNodes = statementContexts[controlFlowGraph.startNode]
    val exitNodes = statementContexts[controlFlowGraph.exitNode]

    if (startNodes.size != 1) {
      throw DfaInternalException()
    }
    if (exitNodes.size != 1) {
      throw DfaInternalException()
    }

    val startNode = startNodes.first()
    val exitNode = exitNodes.first()

    val resultGraph = sensitiveStmtGraphBuilder.graph
    val contextToOriginalStmt: Map<Int, NodeT> =
      statementContexts.entrySet().flatMap { (node, contexts) -> contexts.map { it to node } }.toMap()

    return Result(
      algorithms,
      ControlFlowGraph(resultGraph, startNode, exitNode),
      contextToOriginalStmt,
      statementContexts
    )
  }

  /**
   * Orders jumps by the topological index of the target, then of the source. Reaching an untaken
   * loop entry instead emits the whole loop: inner jumps ordered recursively, then back edges,
   * then condition edges. notTakenLoops is shared with recursive calls, so each loop is expanded
   * only once.
   */
  private fun <NodeT> buildJumpsOrder(
    cancellation: Cancellation,
    notTakenLoops: MutableSet<NodeT>,
    algorithms: CFGAlgorithmsImpl<NodeT>,
    nodes: Set<NodeT>,
    jumps: Collection<Pair<NodeT, NodeT>>,
  ): MutableList<Pair<NodeT, NodeT>> {
    val jumpComparator: Comparator<Pair<NodeT, NodeT>> = compareBy<Pair<NodeT, NodeT>> { jump ->
      algorithms.topologicalIndex(jump.second)
    }.thenBy { jump ->
      algorithms.topologicalIndex(jump.first)
    }

    val jumpsOrder: MutableList<Pair<NodeT, NodeT>> = mutableListOf()
    val notTakenNodes: MutableSet<NodeT> = nodes.toMutableSet()
    val notTakenForwardJumps: PriorityQueue<Pair<NodeT, NodeT>> = PriorityQueue(jumpComparator)
    val notTakenJumpsSet: MutableSet<Pair<NodeT, NodeT>> = jumps.toSet().toMutableSet()
    val nodeToJump: MultiMap<NodeT, Pair<NodeT, NodeT>> = MultiMap()
    for (jump in jumps) {
      nodeToJump.putValue(jump.first, jump)
    }

    // Only jumps not yet taken count. Afterwards the loop's nodes and jumps are dropped so the
    // outer walk skips them.
    fun processLoop(entryNode: NodeT) {
      notTakenLoops.remove(entryNode)
      val loopNodes = algorithms.getLoopStatement(entryNode)
      val loopJumps = loopNodes
        .flatMap { nodeToJump[it] }
        .filter { it in notTakenJumpsSet && it.first in loopNodes && it.second in loopNodes }
      val loopConditionEdges = loopJumps.filter { it.first == entryNode }
      val loopBackEdges = loopJumps.filter { it.second == entryNode }
      jumpsOrder += buildJumpsOrder(cancellation, notTakenLoops, algorithms, loopNodes, loopJumps - loopBackEdges.toSet()) +
                    loopBackEdges + loopConditionEdges
      notTakenNodes -= loopNodes
      notTakenForwardJumps -= loopJumps
      notTakenJumpsSet -= loopJumps
    }


    // Back edges are emitted only inside processLoop.
    notTakenForwardJumps += notTakenJumpsSet.filter { !algorithms.isBackEdge(it) }
    while (notTakenForwardJumps.isNotEmpty()) {
      cancellation.checkCancelled()
      val nextJump = notTakenForwardJumps.peek() ?: break
      val srcNode = nextJump.first
      // Peeking leaves the jump queued; once its loop is expanded, the jump is either removed or
      // emitted on a later pass.
      if (srcNode in notTakenLoops) {
        processLoop(srcNode)
        continue
      }
      jumpsOrder += nextJump
      notTakenNodes.remove(srcNode)
      notTakenForwardJumps.remove(nextJump)
      notTakenJumpsSet.remove(nextJump)
    }

    // Loops whose entry never started a queued forward jump are expanded here.
    while (notTakenNodes.isNotEmpty()) {
      val node = notTakenNodes.first()
      if (node in notTakenLoops) {
        cancellation.checkCancelled()
        processLoop(node)
        continue
      }
      notTakenNodes.remove(node)
    }
    return jumpsOrder
  }
}
