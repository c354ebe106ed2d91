package com.intellij.rml.dfa.impl.ir.cfg

import com.intellij.rml.dfa.ir.cfg.IrBoolExprGraph
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import com.intellij.rml.dfa.ir.cfg.IrJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump

/** Joins subgraphs and new blocks into one [IrCfg]. */
internal class IrCfgCombiner {
  /**
   * Insertion order is kept, so the built graph lists blocks and jumps in the order they were
   * added.
   */
  private val blocks = LinkedHashSet<IrCFGBlock>()
  private val jumps = LinkedHashMap<IrCFGBlock, IrJump>()

  fun addSubCfg(subCfg: IrBoolExprGraph) {
    blocks += subCfg.blocks
    jumps += subCfg.jumps
  }

  fun createBlock(): IrCFGBlockImpl = IrCFGBlockImpl().also { blocks += it }

  /** Replaces any jump [from] already has. */
  fun setUnconditionalJump(from: IrCFGBlock, to: IrCFGBlock) {
    jumps[from] = IrUnconditionalJump(to)
  }

  /** The blocks are listed with [startBlock] first and [exitBlock] last. */
  fun build(startBlock: IrCFGBlock, exitBlock: IrCFGBlock): IrCfg {
    // Both ends are taken out of the middle so neither appears twice. If start and exit are the
    // same block, it appears once.
    val ordered = linkedSetOf(startBlock) + (blocks - setOf(startBlock, exitBlock)) + exitBlock
    // The jumps are copied, so later changes to this combiner do not reach the built graph.
    return IrCfg(ordered, LinkedHashMap(jumps), startBlock, exitBlock)
  }
}
