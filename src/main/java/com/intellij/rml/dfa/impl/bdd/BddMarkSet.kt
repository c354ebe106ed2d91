package com.intellij.rml.dfa.impl.bdd

import java.util.BitSet

/**
 * The nodes one walk from [root] has visited. A node is created after its children, so every node below the root
 * has a smaller id. The terminals count as seen from the start: a walk handles them itself, never as a node to visit.
 */
class BddMarkSet(root: BddNode) {
  /**
   * Sized for ids up to root.id, since no node below the root has a larger id. Bits 0 and 1 stand
   * for the terminals.
   */
  private val seen = BitSet(root.id + 1).apply { set(0, 2) }

  /** True when [node] was seen already; otherwise marks it and gives false. */
  fun markSeen(node: BddNode): Boolean {
    if (seen[node.id]) return true
    seen.set(node.id)
    return false
  }
}
