package com.intellij.rml.dfa.impl.bdd

/**
 * The node table of one [BddManager], indexed by node id. Ids 0 and 1 are the terminals zero and one; they test
 * [TERMINAL_VARIABLE], which lies after every real variable, and both their edges lead back to themselves.
 */
class BddNodeDataStorage {
  private var vars = IntArray(INITIAL_CAPACITY)
  private var lows = IntArray(INITIAL_CAPACITY)
  private var highs = IntArray(INITIAL_CAPACITY)

  /** Number of stored nodes, terminals included. */
  var size: Int = 2
    private set

  /**
   * Zero's edges are already 0 from the array defaults, so only one's edges need setting.
   */
  init {
    vars[0] = TERMINAL_VARIABLE
    vars[1] = TERMINAL_VARIABLE
    lows[1] = 1
    highs[1] = 1
  }

  fun dereferenceNodeData(node: BddNode): BddNodeData {
    val id = node.id
    return BddNodeData(vars[id], BddNode(lows[id]), BddNode(highs[id]))
  }

  internal fun matches(id: Int, variable: Int, low: Int, high: Int): Boolean =
    vars[id] == variable && lows[id] == low && highs[id] == high

  internal fun add(variable: Int, low: Int, high: Int): BddNode {
    // Capacity doubles from 1024. The three arrays always keep the same length.
    if (size == vars.size) {
      val capacity = vars.size * 2
      vars = vars.copyOf(capacity)
      lows = lows.copyOf(capacity)
      highs = highs.copyOf(capacity)
    }
    vars[size] = variable
    lows[size] = low
    highs[size] = high
    // Ids follow creation order, so a node's children always have smaller ids than the node
    // itself.
    return BddNode(size++)
  }

  companion object {
    const val TERMINAL_VARIABLE = Int.MAX_VALUE
    private const val INITIAL_CAPACITY = 1024
  }
}
