/*
 * Assembles a control-flow region step by step. Statement helpers wrap their arguments into IR
 * statement objects and append them to the current exit block. Boolean-expression graphs are
 * spliced in as subgraphs whose true and false branches rejoin at a fresh merge block. The region
 * starts as a single block that stays first in the block list, and each splice links the current
 * exit block to the subgraph's entry by an unconditional jump, then makes the subgraph's exit the
 * new current block. Call order therefore fixes both instruction order and block layout, and build
 * packages the accumulated blocks and jumps into an IrCfg.
 */
package com.intellij.rml.dfa.impl.ir.cfg

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrAssignmentOfConditionStmt
import com.intellij.rml.dfa.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.ir.ast.IrCastStmt
import com.intellij.rml.dfa.ir.ast.IrCondition
import com.intellij.rml.dfa.ir.ast.IrCopyStmt
import com.intellij.rml.dfa.ir.ast.IrCustomEvaluationStmt
import com.intellij.rml.dfa.ir.ast.IrExpr
import com.intellij.rml.dfa.ir.ast.IrFieldID
import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrGetReferenceStmt
import com.intellij.rml.dfa.ir.ast.IrJoinStatement
import com.intellij.rml.dfa.ir.ast.IrLoadRefStmt
import com.intellij.rml.dfa.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.ir.ast.IrLocalVarDeclarationStmt
import com.intellij.rml.dfa.ir.ast.IrMapGetStmt
import com.intellij.rml.dfa.ir.ast.IrMapSetStmt
import com.intellij.rml.dfa.ir.ast.IrNewArrayStmt
import com.intellij.rml.dfa.ir.ast.IrNewRecordInstanceStmt
import com.intellij.rml.dfa.ir.ast.IrRecordID
import com.intellij.rml.dfa.ir.ast.IrReferenceKind
import com.intellij.rml.dfa.ir.ast.IrRequirementStmt
import com.intellij.rml.dfa.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.ir.ast.IrStoreRefStmt
import com.intellij.rml.dfa.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.ir.ast.IrType
import com.intellij.rml.dfa.ir.ast.IrUncontrolledVarStmt
import com.intellij.rml.dfa.ir.ast.IrUnknownCallStmt
import com.intellij.rml.dfa.ir.ast.IrVarDereferenceStmt
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.IrVarInvalidationStmt
import com.intellij.rml.dfa.ir.ast.IrVarMayBeNilAssumptionStmt
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.ir.cfg.IrBoolExprGraph
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import com.intellij.rml.dfa.ir.cfg.IrCfgRegionBuilder
import com.intellij.rml.dfa.ir.cfg.IrJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump

internal open class IrCfgRegionBuilderImpl : IrCfgRegionBuilder {
  /**
   * [lastBlock] stores a region's exit node. When a new statement is added to the region,
   * it's actually added to [lastBlock]. When a subgraph is appended to the region,
   * [lastBlock] is replaced by the subgraph's exit block.
   */
  protected var lastBlock = IrCFGBlockImpl()
  /**
   * Starts with the initial block, which stays at index 0 and becomes the region's start block in
   * build; spliced subgraph blocks are appended after it.
   */
  protected val blocks: MutableList<IrCFGBlock> = mutableListOf(lastBlock)
  /**
   * Holds at most one outgoing jump per block, since it is keyed by block; a block with no entry
   * has no recorded successor.
   */
  protected val jumps: MutableMap<IrCFGBlock, IrJump> = mutableMapOf()

  /**
   * Splices a finished subgraph after the current exit block; assigning into jumps replaces any
   * jump already recorded for lastBlock.
   */
  private fun appendSubGraph(cfg: IrCfg) {
    jumps[lastBlock] = IrUnconditionalJump(cfg.startBlock)
    blocks += cfg.blocks
    jumps += cfg.jumps
    // The cast requires the subgraph's exit to be an IrCFGBlockImpl, otherwise it throws
    // ClassCastException; the exit must be one so that later statements can be appended to its
    // instruction list.
    lastBlock = cfg.exitBlock as IrCFGBlockImpl
  }

  /**
   * Wraps the condition graph so both outcomes converge. For example, calling addAssignmentStmt,
   * then addBoolExprGraph, then addReturnStmt puts the assignment in the block before the
   * condition. The condition's entry follows by an unconditional jump, the true and false branches
   * each jump to the new merge block, and the return lands in that merge block.
   */
  open fun addBoolExprGraph(boolExprGraph: IrBoolExprGraph) {
    val subgraphBuilder = IrCfgCombiner().apply {
      addSubCfg(boolExprGraph)
    }
    // The merge block becomes the subgraph's exit, so every statement added after this call goes
    // into it.
    val mergeNode = subgraphBuilder.createBlock()
    subgraphBuilder.setUnconditionalJump(boolExprGraph.trueBranch, mergeNode)
    subgraphBuilder.setUnconditionalJump(boolExprGraph.falseBranch, mergeNode)

    // The entry is the condition's enter node rather than any other block the combiner holds, so
    // appendSubGraph jumps straight into the condition.
    val subgraph = subgraphBuilder.build(
      boolExprGraph.conditionEnterNode,
      mergeNode
    )

    appendSubGraph(subgraph)
  }

  /**
   * Every add helper funnels through here, so statements accumulate in call order in whichever
   * block is the current exit; nothing here starts a new block or adds a jump.
   */
  open fun addStatement(stmt: IrStatement) {
    lastBlock.instructions += stmt
  }

  open fun addLocalVarDeclarationStmt(name: IrVarID, isTempVar: Boolean, loc: IrLocation) {
    addStatement(IrLocalVarDeclarationStmt(name, isTempVar, loc))
  }

  open fun addAssignmentStmt(result: IrVarID, value: IrExpr, loc: IrLocation) {
    addStatement(IrAssignmentStmt(result, value, loc))
  }

  open fun addAssignmentOfConditionStmt(result: IrVarID, condition: IrCondition, loc: IrLocation) {
    addStatement(IrAssignmentOfConditionStmt(result, condition, loc))
  }

  open fun addLoadStmt(result: IrVarID, receiver: IrVarID, receiverDeclaredRecord: IrRecordID?, field: IrFieldID, loc: IrLocation) {
    addStatement(IrLoadStmt(result, receiver, receiverDeclaredRecord, field, loc))
  }

  open fun addStoreStmt(receiver: IrVarID, receiverDeclaredRecord: IrRecordID?, field: IrFieldID, value: IrExpr, loc: IrLocation) {
    addStatement(IrStoreStmt(receiver, receiverDeclaredRecord, field, value, loc))
  }

  open fun addRecordCopyStmt(source: IrVarID, dest: IrVarID, record: IrRecordID, loc: IrLocation) {
    addStatement(IrCopyStmt(source, dest, record, loc))
  }

  open fun addMapGetStmt(result: IrVarID?, map: IrVarID, key: IrExpr, valueDeclaredType: IrType?, loc: IrLocation) {
    addStatement(IrMapGetStmt(result, map, key, valueDeclaredType, loc))
  }

  open fun addMapSetStmt(map: IrVarID, key: IrExpr, value: IrVarID, loc: IrLocation) {
    addStatement(IrMapSetStmt(map, key, value, loc))
  }

  open fun addRequirementStmt(condition: IrCondition, loc: IrLocation) {
    addStatement(IrRequirementStmt(condition, loc))
  }

  open fun addNewRecordInstanceStmt(result: IrVarID?, record: IrRecordID, loc: IrLocation) {
    addStatement(IrNewRecordInstanceStmt(result, record, loc))
  }

  open fun addNewArrayStmt(result: IrVarID?, length: IrExpr, loc: IrLocation) {
    addStatement(IrNewArrayStmt(result, length, loc))
  }

  open fun addLoadRefStmt(result: IrVarID?, reference: IrVarID, loc: IrLocation) {
    addStatement(IrLoadRefStmt(result, reference, loc))
  }

  open fun addStoreRefStmt(reference: IrVarID, value: IrExpr, loc: IrLocation) {
    addStatement(IrStoreRefStmt(reference, value, loc))
  }

  open fun addGetReferenceStmt(result: IrVarID?, variable: IrVarID, referenceKind: IrReferenceKind, loc: IrLocation) {
    addStatement(IrGetReferenceStmt(result, variable, referenceKind, loc))
  }

  open fun addStaticCallStmt(result: IrVarID?, callee: IrFunctionID, arguments: List<IrExpr>, returnType: IrType?, loc: IrLocation) {
    addStatement(IrStaticCallStmt(result, callee, arguments, returnType, loc))
  }

  open fun addVirtualCallStmt(
    result: IrVarID?,
    receiver: IrVarRefExpr,
    receiverDeclaredRecord: IrRecordID?,
    signature: String,
    arguments: List<IrExpr>,
    returnType: IrType?,
    loc: IrLocation
  ) {
    addStatement(IrVirtualCallStmt(result, receiver, receiverDeclaredRecord, signature, arguments, returnType, loc))
  }

  open fun addUnknownCallStmt(result: IrVarID?, arguments: List<IrExpr>, loc: IrLocation) {
    addStatement(IrUnknownCallStmt(result, arguments, loc))
  }

  open fun addReturnStmt(value: IrExpr, loc: IrLocation) {
    addStatement(IrReturnStmt(value, loc))
  }

  open fun addCastStmt(variable: IrVarID, type: IrType, loc: IrLocation) {
    addStatement(IrCastStmt(variable, type, loc))
  }

  open fun addJoinStmt(result: IrVarID, exprs: List<IrExpr>, loc: IrLocation) {
    addStatement(IrJoinStatement(result, exprs, loc))
  }

  open fun addUncontrolledVarStmt(variable: IrVarID, loc: IrLocation) {
    addStatement(IrUncontrolledVarStmt(variable, loc))
  }

  open fun addVarInvalidationStmt(variable: IrVarID, loc: IrLocation) {
    addStatement(IrVarInvalidationStmt(variable, loc))
  }

  open fun addVarDereferenceStmt(
    variable: IrVarID, requireNotNullAfterDereference: Boolean,
    warnOnNullDereference: Boolean, loc: IrLocation,
  ) {
    addStatement(IrVarDereferenceStmt(variable, requireNotNullAfterDereference, warnOnNullDereference, loc))
  }

  /**
   * The function is stored inside the statement as given; this builder never invokes it.
   */
  open fun addCustomEvaluationStmt(result: IrVarID, operands: List<IrVarID>, function: (List<DfaValue>) -> DfaValue, loc: IrLocation) {
    addStatement(IrCustomEvaluationStmt(result, operands, function, loc))
  }

  open fun addVarMayBeNilAssumptionStmt(variable: IrVarID, loc: IrLocation) {
    addStatement(IrVarMayBeNilAssumptionStmt(variable, loc))
  }

  /**
   * Takes the first list entry as the start block, which is always the initial block, and the last
   * list entry as the exit block. toSet keeps the list's iteration order and collapses repeated
   * blocks to one entry.
   */
  override fun build(): IrCfg {
    return IrCfg(blocks.toSet(), jumps, blocks.first(), blocks.last())
  }
}
