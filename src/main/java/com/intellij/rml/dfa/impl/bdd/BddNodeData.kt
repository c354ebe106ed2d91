package com.intellij.rml.dfa.impl.bdd

/**
 * What a node tests and where its two edges lead: [low] when [variable] is 0, [high] when it is 1.
 */
data class BddNodeData(val variable: Int, val low: BddNode, val high: BddNode)
