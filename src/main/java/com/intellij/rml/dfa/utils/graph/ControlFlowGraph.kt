package com.intellij.rml.dfa.utils.graph

/** A graph with a designated entry [startNode] and exit [exitNode]. */
class ControlFlowGraph<N>(val graph: Graph<N>, val startNode: N, val exitNode: N)
