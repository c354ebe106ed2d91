package com.intellij.rml.dfa.impl.utils.graph

import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.Graph

/**
 * Structural facts of a control flow graph, all read from one depth-first walk that starts at the
 * start node and then restarts at every node not yet reached (first those without predecessors).
 */
class CFGAlgorithmsImpl<N>(private val controlFlowGraph: ControlFlowGraph<N>) {
  private val graph = controlFlowGraph.graph
  /**
   * Edges are reversed, so outgoingNodes gives a node's predecessors.
   */
  private val predecessors: Graph<N> by lazy { graph.inverted() }
  private val walk = run {
    val targets = graph.edges().mapTo(HashSet()) { it.second }
    // Roots in order: the start, then nodes with no incoming edge, then every node. Nodes only on
    // cycles unreachable from these still get walked, and roots already reached are skipped.
    DepthFirstWalk(graph, listOf(controlFlowGraph.startNode) + graph.nodes().filter { it !in targets } + graph.nodes())
  }

  /** The roots of the walk: the start node first, then one node of each part it cannot reach. */
  val startNodes: List<N> get() = walk.roots

  /**
   * An edge is a back edge when its target is still open in the walk as its source is left, i.e.
   * the target is the source or one of its walk ancestors.
   */
  fun isBackEdge(edge: Pair<N, N>): Boolean = walk.postIndex.getValue(edge.first) <= walk.postIndex.getValue(edge.second)

  /** Targets of back edges. */
  val loopEntryNodes: Set<N> by lazy { graph.edges().filter(::isBackEdge).mapTo(LinkedHashSet()) { it.second } }

  private val topologicalOrder: Map<N, Int> by lazy {
    // Nodes are numbered by counting in-degrees down. A node on any cycle left after removal never
    // reaches in-degree 0, so it gets no index.
    val acyclic = graph.removeBackEdges(walk.postOrder)
    val inDegree = acyclic.nodes().associateWithTo(HashMap()) { 0 }
    for ((_, to) in acyclic.edges()) inDegree[to] = inDegree.getValue(to) + 1
    val ready = ArrayDeque(acyclic.nodes().filter { inDegree[it] == 0 })
    val order = HashMap<N, Int>()
    while (ready.isNotEmpty()) {
      val node = ready.removeFirst()
      // Indexes are handed out as nodes become ready, so each node's index exceeds those of its
      // predecessors in the acyclic graph.
      order[node] = order.size
      for (next in acyclic.outgoingNodes(node)) {
        inDegree[next] = inDegree.getValue(next) - 1
        if (inDegree[next] == 0) ready += next
      }
    }
    order
  }

  /** Position of [node] in a topological order of the graph without its back edges. */
  fun topologicalIndex(node: N): Int = topologicalOrder.getValue(node)

  /**
   * The loop headed by [entryNode]: the entry and every node that reaches the source of one of its
   * back edges without passing the entry, taken among the entry's descendants in the walk.
   */
  fun getLoopStatement(entryNode: N): Set<N> {
    val loop = linkedSetOf(entryNode)
    // The search starts from the sources of the entry's back edges. A self loop adds nothing,
    // because the entry is already in the set.
    val pending = ArrayDeque(predecessors.outgoingNodes(entryNode).filter { isBackEdge(it to entryNode) })
    while (pending.isNotEmpty()) {
      val node = pending.removeLast()
      // Only walk descendants of the entry join the loop. A node already in the set is not
      // expanded again, which also stops the search at the entry.
      if (walk.isDescendant(node, entryNode) && loop.add(node)) {
        pending += predecessors.outgoingNodes(node)
      }
    }
    return loop
  }

  /** Immediate post-dominator of each node that reaches the exit node; the exit node has none. */
  val postDominators: Map<N, N> by lazy { immediateDominators(controlFlowGraph.inverted()) }

  /**
   * For each node d, the nodes where d's dominance ends: those with a predecessor dominated by d
   * while not being strictly dominated by d themselves. Only nodes reachable from the start count.
   */
  val dominanceFrontier: Map<N, Set<N>> by lazy {
    val idom = immediateDominators(controlFlowGraph)
    val start = controlFlowGraph.startNode
    val frontier = LinkedHashMap<N, MutableSet<N>>()
    for (node in graph.nodes()) {
      // Nodes unreachable from the start have no idom and are skipped.
      if (node != start && node !in idom) continue
      val preds = predecessors.outgoingNodes(node).filter { it == start || it in idom }
      // The start node is also entered from outside the graph, which counts as one more predecessor.
      if (preds.size + (if (node == start) 1 else 0) < 2) continue
      for (pred in preds) {
        var runner: N = pred
        // Climbs the dominator tree from each predecessor up to the node's idom, putting the node
        // into the frontier of every node passed. For the start, idom is null, so the climb runs
        // up to the start itself.
        while (runner != idom[node]) {
          frontier.getOrPut(runner) { LinkedHashSet() } += node
          // The start has no idom, so the climb ends after recording it.
          runner = idom[runner] ?: break
        }
      }
    }
    frontier
  }

  /** Iterative dominator computation over reverse postorder from the start node. */
  private fun immediateDominators(cfg: ControlFlowGraph<N>): Map<N, N> {
    val start = cfg.startNode
    // Only nodes reachable from the start are in the order; the others never get an idom.
    val order = DepthFirstWalk(cfg.graph, listOf(start)).postOrder.asReversed()
    val index = order.withIndex().associate { (i, node) -> node to i }
    val preds = cfg.graph.inverted()
    val idom = HashMap<N, N>()
    // The start dominates itself during the iteration so that intersect can stop there. It is
    // removed before returning.
    idom[start] = start

    fun intersect(a: N, b: N): N {
      var x = a
      var y = b
      while (x != y) {
        // A larger index lies later in reverse postorder, so climbing from it moves toward the
        // start until both fingers meet at the common dominator.
        while (index.getValue(x) > index.getValue(y)) x = idom.getValue(x)
        while (index.getValue(y) > index.getValue(x)) y = idom.getValue(y)
      }
      return x
    }

    var changed = true
    while (changed) {
      changed = false
      for (node in order.drop(1)) {
        // Only predecessors that already have an idom count. In reverse postorder a reachable
        // node's walk parent comes earlier, so the list is never empty.
        val processed = preds.outgoingNodes(node).filter { it in idom }
        val newIdom = processed.drop(1).fold(processed.first()) { acc, pred -> intersect(pred, acc) }
        if (idom[node] != newIdom) {
          idom[node] = newIdom
          changed = true
        }
      }
    }
    idom.remove(start)
    return idom
  }

  private class DepthFirstWalk<N>(graph: Graph<N>, roots: List<N>) {
    val postOrder = ArrayList<N>()
    val postIndex = HashMap<N, Int>()
    val roots = ArrayList<N>()
    private val preIndex = HashMap<N, Int>()

    init {
      for (root in roots) {
        // A root already reached from an earlier root is skipped, so [roots] holds only actual
        // tree roots.
        if (root in preIndex) continue
        this.roots += root
        preIndex[root] = preIndex.size
        val stack = ArrayDeque(listOf(root to graph.outgoingNodes(root).iterator()))
        while (stack.isNotEmpty()) {
          val (node, successors) = stack.last()
          // The iterator resumes where it stopped, so each edge is examined once per walk.
          val next = successors.asSequence().firstOrNull { it !in preIndex }
          if (next != null) {
            preIndex[next] = preIndex.size
            stack += next to graph.outgoingNodes(next).iterator()
          }
          else {
            stack.removeLast()
            // A node gets its post index once all of its successors are finished.
            postIndex[node] = postOrder.size
            postOrder += node
          }
        }
      }
    }

    /**
     * The ancestor is entered no later and left no earlier than the node; a node counts as its own
     * descendant.
     */
    fun isDescendant(node: N, ancestor: N): Boolean =
      preIndex.getValue(ancestor) <= preIndex.getValue(node) && postIndex.getValue(node) <= postIndex.getValue(ancestor)
  }
}

/** Dominance frontier of each block of the function body. */
fun IrFunctionDecl.dominanceFrontier(): Map<IrCFGBlock, Set<IrCFGBlock>> =
  CFGAlgorithmsImpl(body.toControlFlowGraph()).dominanceFrontier
