package com.intellij.rml.dfa.ir.cfg

import com.intellij.rml.dfa.impl.ir.cfg.IrCFGBlockImpl
import com.intellij.rml.dfa.ir.ast.IrCondition
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.utils.graph.ControlFlowGraph
import com.intellij.rml.dfa.utils.graph.buildGraph

/** A straight-line run of statements. Blocks are compared by identity. */
interface IrCFGBlock {
  val instructions: List<IrStatement>

  companion object {
    // Copies the list, so later changes to the caller's list do not reach the block.
    fun create(instructions: List<IrStatement>): IrCFGBlock = IrCFGBlockImpl(instructions.toMutableList())
  }
}

/** How control leaves a block. */
sealed class IrJump {
  abstract val targets: List<IrCFGBlock>
}

class IrUnconditionalJump(val target: IrCFGBlock) : IrJump() {
  override val targets: List<IrCFGBlock> get() = listOf(target)
}

/** Goes to [trueTarget] when [condition] holds and to [falseTarget] otherwise. */
class IrConditionalJump(val condition: IrCondition, val trueTarget: IrCFGBlock, val falseTarget: IrCFGBlock) : IrJump() {
  /**
   * The true target always comes first.
   */
  override val targets: List<IrCFGBlock> get() = listOf(trueTarget, falseTarget)
}

/**
 * A function body: its blocks in order, at most one jump out of each block (a block without one
 * ends the flow), and the blocks where control enters and leaves.
 */
class IrCfg(
  val blocks: Set<IrCFGBlock>,
  val jumps: Map<IrCFGBlock, IrJump>,
  val startBlock: IrCFGBlock,
  val exitBlock: IrCFGBlock,
) {
  /** The graph of blocks with an edge for each jump target. */
  fun toControlFlowGraph(): ControlFlowGraph<IrCFGBlock> = ControlFlowGraph(
    buildGraph {
      // Every block becomes a node even without edges, so a block that no jump reaches still
      // appears.
      for (block in blocks) addNode(block)
      for ((block, jump) in jumps) {
        // A conditional jump with one block as both targets adds one edge, since repeating an edge
        // has no effect.
        for (target in jump.targets) addEdge(block, target)
      }
    },
    startNode = startBlock,
    exitNode = exitBlock
  )
}

/**
 * A boolean expression evaluated by [blocks] and [jumps]: evaluation starts at [conditionEnterNode]
 * and arrives at [trueBranch] when the expression holds, at [falseBranch] otherwise. Neither
 * branch block has a jump out yet.
 */
class IrBoolExprGraph(
  val blocks: Set<IrCFGBlock>,
  val jumps: Map<IrCFGBlock, IrJump>,
  val conditionEnterNode: IrCFGBlock,
  val trueBranch: IrCFGBlock,
  val falseBranch: IrCFGBlock,
)

/** Collects a region of statements and subgraphs into one [IrCfg]. */
interface IrCfgRegionBuilder {
  fun build(): IrCfg
}
