/*
 * Tests PathSensitiveCfgProcessorImpl on small graphs whose nodes are strings. Each test lists
 * which nodes read, write or branch on a variable, runs the processor and checks the result. It
 * checks how many contexts each original statement was split into, which statement each context
 * maps back to, and how the new graph links the contexts.
 */
package com.intellij.rml.dfa.impl.transform

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.transform.PathSensitiveCfgDescription
import com.intellij.rml.dfa.transform.Result
import com.intellij.rml.dfa.utils.Cancellation
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.buildGraph
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PathSensitiveCfgProcessorImplTest {
  /**
   * Each space-separated token "a-b" adds an edge from a to b; the start and exit default to "s"
   * and "e".
   */
  private fun cfg(edges: String, start: String = "s", exit: String = "e") = ControlFlowGraph(buildGraph {
    edges.split(" ").map { it.split("-") }.forEach { (from, to) -> addEdge(from, to) }
  }, start, exit)

  /**
   * The description passes empty lists for its last two parts, so only reads, writes and branches
   * vary. A null result means the graph was not processed.
   */
  private fun run(
    cfg: ControlFlowGraph<String>,
    reads: List<Pair<String, String>> = emptyList(),
    writes: List<Pair<String, String>> = emptyList(),
    branches: List<Pair<String, String>> = emptyList(),
    sensitive: Boolean = true,
  ): Result<String>? = PathSensitiveCfgProcessorImpl().buildPathSensitiveCfgInt(
    Attribute("f"), cfg, PathSensitiveCfgDescription(reads, writes, branches, emptyList(), emptyList()), sensitive, Cancellation()
  )

  /**
   * Counts the contexts created for one original node.
   */
  private fun Result<String>.contexts(node: String) = statementContexts[node].size

  @Test
  fun `a read reached by two writes gets a context per write`() {
    // Both writes, at a and b, reach the read at m, so m is split in two while every other node
    // keeps one context.
    val diamond = cfg("s-c c-a c-b a-m b-m m-e")
    val writes = listOf("a" to "x", "b" to "x")
    val result = assertNotNull(run(diamond, reads = listOf("m" to "x"), writes = writes, branches = listOf("c" to "y")))
    assertEquals(2, result.contexts("m"))
    for (node in listOf("s", "c", "a", "b", "e")) assertEquals(1, result.contexts(node), node)
    assertEquals(listOf("m", "m"), result.statementContexts["m"].map { result.contextToOriginalStmt[it] })
    val graph = result.controlFlowGraph
    assertEquals(result.statementContexts["s"].single(), graph.startNode)
    assertEquals(result.statementContexts["e"].single(), graph.exitNode)
    // Together, the successors of the a and b contexts are exactly the two m contexts.
    assertEquals(result.statementContexts["m"].toSet(), (graph.graph[result.statementContexts["a"].single()] + graph.graph[result.statementContexts["b"].single()]))

    // With sensitivity off and no branches, no node is split.
    val insensitive = assertNotNull(run(diamond, reads = listOf("m" to "x"), writes = writes, sensitive = false))
    for (node in diamond.graph.nodes) assertEquals(1, insensitive.contexts(node), node)
  }

  @Test
  fun `a second branch on the same variable splits the paths up to it, not past the post-dominator`() {
    // c branches on x; j and c2 lie on both paths before m, where all paths from c meet.
    val graph = cfg("s-c c-a c-b a-j b-j b-m j-c2 c2-m m-e")
    // The split from c stays in force through j and c2, because both lie before m, where the paths
    // meet. At m the copies merge back to one context.
    val result = assertNotNull(run(graph, writes = listOf("s" to "x"), branches = listOf("c" to "x", "c2" to "x")))
    assertEquals(2, result.contexts("j"))
    assertEquals(2, result.contexts("c2"))
    assertEquals(1, result.contexts("m"))
  }

  @Test
  fun `a loop body gets its contexts and the back edge reuses them`() {
    // Writes at s and at b both reach the read in b. Still, every node keeps one context, and the
    // back edge from b returns to the same h context.
    val result = assertNotNull(run(cfg("s-h h-b b-h h-e"), reads = listOf("b" to "x"), writes = listOf("s" to "x", "b" to "x")))
    for (node in listOf("s", "h", "b", "e")) assertEquals(1, result.contexts(node), node)
    val (h, b) = listOf("h", "b").map { result.statementContexts[it].single() }
    assertEquals(setOf(b, result.statementContexts["e"].single()), result.controlFlowGraph.graph[h])
    assertEquals(setOf(h), result.controlFlowGraph.graph[b])
  }

  @Test
  fun `graphs of 3000 nodes or more are not processed`() {
    // A straight path n0…n(size-1) has size nodes and size-1 edges, so 2999 nodes are accepted and
    // 3000 yield null.
    fun chain(size: Int) = cfg((1 until size).joinToString(" ") { "n${it - 1}-n$it" }, "n0", "n${size - 1}")
    assertNotNull(run(chain(2999)))
    assertNull(run(chain(3000)))
  }
}
