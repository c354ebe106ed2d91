package com.intellij.rml.dfa.utils.graph

/**
 * A directed graph. Both the property and the call form of [nodes] and [edges] give the same sets.
 * [outgoingNodes] (also `graph[node]`) gives no nodes for a node the graph does not hold.
 */
interface Graph<T> {
  val nodes: Set<T>
  val edges: Set<Pair<T, T>>

  fun nodes(): Set<T> = nodes

  fun edges(): Set<Pair<T, T>> = edges

  fun outgoingNodes(node: T): Set<T>

  operator fun get(node: T): Set<T> = outgoingNodes(node)
}

/** A graph over integer ids, kept as an adjacency map in the order nodes and edges were added. */
class IntGraph internal constructor(private val adjacency: Map<Int, Set<Int>>) : Graph<Int> {
  override val nodes: Set<Int> get() = adjacency.keys

  /**
   * Built once, on first use, in adjacency order: sources in insertion order, each with its
   * targets in insertion order.
   */
  override val edges: Set<Pair<Int, Int>> by lazy {
    adjacency.flatMapTo(LinkedHashSet()) { (from, targets) -> targets.map { from to it } }
  }

  /**
   * An id not in the graph gives an empty set rather than failing.
   */
  override fun outgoingNodes(node: Int): Set<Int> = adjacency[node] ?: emptySet()
}

/** A graph of arbitrary nodes, held as an [IntGraph] plus the mapping between nodes and their ids. */
class GraphImpl<T>(
  private val intGraph: IntGraph,
  private val nodeToId: Map<T, Int>,
  private val idToNode: Map<Int, T>,
) : Graph<T> {
  override val nodes: Set<T> by lazy { intGraph.nodes.mapTo(LinkedHashSet()) { idToNode.getValue(it) } }

  override val edges: Set<Pair<T, T>> by lazy {
    intGraph.edges.mapTo(LinkedHashSet()) { (from, to) -> idToNode.getValue(from) to idToNode.getValue(to) }
  }

  override fun outgoingNodes(node: T): Set<T> {
    // A node never added has no id and so has no successors.
    val id = nodeToId[node] ?: return emptySet()
    return intGraph.outgoingNodes(id).mapTo(LinkedHashSet()) { idToNode.getValue(it) }
  }
}

/** Adding an edge adds its endpoints too; adding a node or edge twice has no further effect. */
class IntGraphBuilder {
  private val adjacency = LinkedHashMap<Int, LinkedHashSet<Int>>()

  fun addNode(node: Int) {
    adjacency.getOrPut(node) { LinkedHashSet() }
  }

  fun addEdge(from: Int, to: Int) {
    // When both ends are new, the target enters the map before the source and comes first in
    // nodes.
    addNode(to)
    adjacency.getOrPut(from) { LinkedHashSet() }.add(to)
  }

  /** A snapshot: later additions do not change a graph already taken. */
  val graph: IntGraph
    get() = IntGraph(adjacency.mapValuesTo(LinkedHashMap()) { (_, targets) -> LinkedHashSet(targets) })
}

/** Gives each node an id in the order first seen and builds the [IntGraph] of those ids. */
class GraphBuilder<T> {
  private val ids = LinkedHashMap<T, Int>()
  private val intGraphBuilder = IntGraphBuilder()

  /**
   * Ids run 0, 1, 2, ... in first-seen order. The default reads ids.size before the new entry is
   * put.
   */
  private fun idOf(node: T): Int = ids.getOrPut(node) { ids.size }

  fun addNode(node: T) {
    intGraphBuilder.addNode(idOf(node))
  }

  fun addEdge(from: T, to: T) {
    intGraphBuilder.addEdge(idOf(from), idOf(to))
  }

  val graph: Graph<T>
    get() = GraphImpl(intGraphBuilder.graph, LinkedHashMap(ids), ids.entries.associate { (node, id) -> id to node })
}

fun <T> buildGraph(builder: GraphBuilder<T>.() -> Unit): Graph<T> = GraphBuilder<T>().apply(builder).graph

fun buildIntGraph(builder: IntGraphBuilder.() -> Unit): IntGraph = IntGraphBuilder().apply(builder).graph
