/*
 * Checks CFGAlgorithmsImpl against hand-computed answers on two string graphs with start s and
 * exit e. One graph is a branch-and-merge diamond, the other a nested loop with an unreachable
 * node. The checks cover immediate post-dominators, back edges, loop entries, loop bodies,
 * topological indices, dominance frontiers and start nodes.
 */
package com.intellij.rml.dfa.impl.utils.graph

import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.buildGraph
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CFGAlgorithmsImplTest {
  private fun algorithms(edges: String) = CFGAlgorithmsImpl(ControlFlowGraph(buildGraph {
    edges.split(" ").map { it.split("-") }.forEach { (from, to) -> addEdge(from, to) }
  }, "s", "e"))

  /**
   * For each edge, the source must come strictly before the target in topological order; the
   * failure message names the edge.
   */
  private fun CFGAlgorithmsImpl<String>.assertTopological(vararg edges: Pair<String, String>) =
    edges.forEach { assertTrue(topologicalIndex(it.first) < topologicalIndex(it.second), "$it") }

  @Test
  fun `diamond has no back edges and rejoins at its post-dominator`() {
    val diamond = algorithms("s-c c-a c-b a-m b-m m-e")
    // c maps to m, because both branches must pass through m before reaching e.
    assertEquals(mapOf("s" to "c", "c" to "m", "a" to "m", "b" to "m", "m" to "e"), diamond.postDominators)
    assertEquals(emptySet(), diamond.loopEntryNodes)
    assertTrue(listOf("s" to "c", "c" to "a", "c" to "b", "a" to "m", "b" to "m").none(diamond::isBackEdge))
    diamond.assertTopological("s" to "c", "c" to "a", "c" to "b", "a" to "m", "b" to "m", "m" to "e")
    // Only a and b have frontier entries, since m is where each of their paths meets the other
    // branch.
    assertEquals(mapOf("a" to setOf("m"), "b" to setOf("m")), diamond.dominanceFrontier)
    assertEquals(listOf("s"), diamond.startNodes)
  }

  @Test
  fun `loops are found from their back edges`() {
    // outer loop h..l with a nested self-loop at i and a break from i; x is unreachable
    val loops = algorithms("s-h h-i i-i i-l l-h h-e i-e x-l")
    val edges = listOf("s" to "h", "h" to "i", "i" to "i", "i" to "l", "l" to "h", "h" to "e", "i" to "e", "x" to "l")
    // The self-loop i-i and the edge l-h close loops, so only these count as back edges.
    assertEquals(listOf("i" to "i", "l" to "h"), edges.filter(loops::isBackEdge))
    assertEquals(setOf("h", "i"), loops.loopEntryNodes)
    assertEquals(setOf("h", "i", "l"), loops.getLoopStatement("h"))
    assertEquals(setOf("i"), loops.getLoopStatement("i"))
    // The back edges are left out here, since no order could satisfy them.
    loops.assertTopological("s" to "h", "h" to "i", "i" to "l", "i" to "e", "x" to "l")
    assertEquals(mapOf("h" to "e", "i" to "e", "l" to "h", "s" to "h", "x" to "l"), loops.postDominators)
    // x has no predecessors and cannot be reached from s, so it is a start node alongside s.
    assertEquals(listOf("s", "x"), loops.startNodes)
    assertEquals(setOf("h", "i", "e"), loops.dominanceFrontier["i"])
    assertEquals(setOf("h"), loops.dominanceFrontier["h"])
  }
}
