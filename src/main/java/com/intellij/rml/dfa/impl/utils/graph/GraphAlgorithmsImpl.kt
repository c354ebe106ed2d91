/*
 * Builds new graphs from existing ones by reversing edges, keeping edges by a node order,
 * relabelling nodes or filtering them. Each builder adds every node before any edge, so nodes with
 * no edges are kept. The control-flow variants delegate to the plain-graph versions and carry the
 * start and exit nodes along.
 */
package com.intellij.rml.dfa.impl.utils.graph

import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.rml.dfa.utils.graph.GraphBuilder
import com.intellij.rml.dfa.utils.graph.GraphImpl
import com.intellij.rml.dfa.utils.graph.IntGraph
import com.intellij.rml.dfa.utils.graph.IntGraphBuilder
import com.intellij.rml.dfa.utils.graph.buildGraph
import com.intellij.rml.dfa.utils.graph.buildIntGraph

internal fun <T> Graph<T>.inverted(): Graph<T> = buildGraph {
  for (n in nodes) addNode(n)
  for ((from, to) in edges) addEdge(to, from)
}

internal fun IntGraph.inverted(): IntGraph = buildIntGraph {
  for (n in nodes) addNode(n)
  for ((from, to) in edges) addEdge(to, from)
}

/**
 * Start and exit swap, so the reversed graph is entered at the old exit.
 */
internal fun <N> ControlFlowGraph<N>.inverted(): ControlFlowGraph<N> = ControlFlowGraph(graph.inverted(), exitNode = startNode, startNode = exitNode)

internal fun <N> Graph<N>.removeBackEdges(sortedNodes: List<N>): Graph<N> {
  // Every edge endpoint must appear in sortedNodes, otherwise the lookups below throw.
  val sortOrder = sortedNodes.withIndex().associate { (index, node) -> node to index }
  return buildGraph {
    for (n in nodes) addNode(n)
    for ((from, to) in edges) {
      // Example: with order [a, b], edge b→a is kept (1 > 0) and a→b is dropped.
      if (sortOrder[from]!! > sortOrder[to]!!) {
        addEdge(from, to)
      }
    }
  }
}

internal fun <N> IntGraph.map(nodeTransform: (Int) -> N): Graph<N> {
  val nodeToId = mutableMapOf<N, Int>()
  val idToNode = mutableMapOf<Int, N>()
  for (n in nodes) {
    val value = nodeTransform(n)
    // If two ids transform to equal values, nodeToId keeps only the later id.
    nodeToId[value] = n
    idToNode[n] = value
  }
  return GraphImpl(this, nodeToId, idToNode)
}

internal fun <N1, N2> Graph<N1>.map(nodeMapping: Map<N1, N2>): Graph<N2> = buildGraph {
  for (node in nodes) {
    // Every node must be a key of nodeMapping, or this throws.
    addNode(nodeMapping[node]!!)
  }
  for ((from, to) in edges) {
    addEdge(nodeMapping[from]!!, nodeMapping[to]!!)
  }
}

internal fun <N1, N2> Graph<N1>.map(nodeMapping: (N1) -> N2): Graph<N2> = this.map(nodes.associateWith(nodeMapping))

internal fun <N> Graph<N>.filter(predicate: (N) -> Boolean): Graph<N> = buildGraph {
  for (node in nodes.filter(predicate)) {
    addNode(node)
  }
  // An edge survives only if both endpoints pass the predicate.
  for (edge in edges.filter { predicate(it.first) && predicate(it.second) }) {
    addEdge(edge.first, edge.second)
  }
}

internal fun <N1, N2> ControlFlowGraph<N1>.map(nodeMapping: Map<N1, N2>): ControlFlowGraph<N2> = ControlFlowGraph(
  graph.map(nodeMapping),
  startNode = nodeMapping[startNode]!!,
  exitNode = nodeMapping[exitNode]!!
)
