package com.intellij.rml.dfa.transform

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.utils.graph.CFGAlgorithmsImpl
import com.intellij.rml.dfa.utils.Cancellation
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.util.containers.MultiMap

/**
 * Unfolds a control flow graph into a graph of contexts: a statement reached along paths that
 * should stay apart gets one context per such path.
 */
interface PathSensitiveCfgProcessor {
  /** Gives null when the graph or the number of contexts is too large. */
  fun <NodeT, ID> buildPathSensitiveCfgInt(
    function: Attribute,
    controlFlowGraph: ControlFlowGraph<NodeT>,
    description: PathSensitiveCfgDescription<NodeT, ID>,
    contextSensitivity: Boolean,
    cancellation: Cancellation,
  ): Result<NodeT>?
}

/**
 * What the statements of a graph do with variables: [reads], [writes] and [branches] (a branch on a
 * variable's value) as statement-variable pairs; [splitNodes] that always get a context per
 * incoming path; [conditionalJumps] as source-target pairs.
 */
class PathSensitiveCfgDescription<NodeT, ID>(
  val reads: Collection<Pair<NodeT, ID>>,
  val writes: Collection<Pair<NodeT, ID>>,
  val branches: Collection<Pair<NodeT, ID>>,
  val splitNodes: Collection<NodeT>,
  val conditionalJumps: Collection<Pair<NodeT, NodeT>>,
)

/**
 * The graph of contexts (with one start and one exit context), each context's statement, and each
 * statement's contexts.
 */
class Result<NodeT>(
  val algorithms: CFGAlgorithmsImpl<NodeT>,
  val controlFlowGraph: ControlFlowGraph<Int>,
  val contextToOriginalStmt: Map<Int, NodeT>,
  val statementContexts: MultiMap<NodeT, Int>,
)
