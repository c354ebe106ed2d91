package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.cfg.IrJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump

sealed interface IrTopLevelDecl

/** A type; null where a type is expected means it is not known. */
sealed class IrType

data class IrRecordType(val record: IrRecordID) : IrType()

/** Numbers, booleans and other values without fields. */
object IrPrimitiveType : IrType()

data class IrParameterDecl(val name: IrVarID, val type: IrType?, val location: IrLocation) {
  /**
   * The name goes through cloneVarID with a parameter context. Type and location are kept as they
   * are.
   */
  fun clone(cloner: IrCloner): IrParameterDecl = IrParameterDecl(cloner.cloneVarID(name, VarIDContext(this)), type, location)
}

class IrFunctionDecl(
  val name: IrFunctionID,
  val parameters: List<IrParameterDecl>,
  val returnType: IrType?,
  val body: IrCfg,
  val isPrivate: Boolean,
) : IrTopLevelDecl {
  fun accept(visitor: IrRecursiveVisitor) {
    // Var IDs arrive in forEachVarID's order: parameters first, then blocks.
    forEachVarID { part, _, _ -> visitor.visitVarID(part.varID) }
  }

  /** A copy with each block passed through [IrCloner.cloneBlock] and the jumps led to the copies. */
  fun clone(cloner: IrCloner): IrFunctionDecl {
    // Each old block maps to its clone so that jumps, start and exit can be redirected. getValue
    // throws if any of them names a block outside body.blocks.
    val blocks = body.blocks.associateWith { cloner.cloneBlock(it) }
    val jumps = body.jumps.entries.associate { (block, jump) -> blocks.getValue(block) to cloneJump(jump, blocks, cloner) }
    // associateWith keeps the iteration order of body.blocks, so the copy lists its blocks in the
    // same order.
    val cfg = IrCfg(blocks.values.toSet(), jumps, blocks.getValue(body.startBlock), blocks.getValue(body.exitBlock))
    // Parameters are cloned after the blocks, so hooks see every statement before any parameter
    // name.
    return IrFunctionDecl(name, parameters.map { it.clone(cloner) }, returnType, cfg, isPrivate)
  }

  private fun cloneJump(jump: IrJump, blocks: Map<IrCFGBlock, IrCFGBlock>, cloner: IrCloner): IrJump = when (jump) {
    is IrUnconditionalJump -> IrUnconditionalJump(blocks.getValue(jump.target))
    is IrConditionalJump -> IrConditionalJump(
      CloningMapper(cloner) { VarIDContext(jump, it) }.condition(jump.condition),
      blocks.getValue(jump.trueTarget),
      blocks.getValue(jump.falseTarget),
    )
  }
}

/**
 * [methods] maps each signature the record implements itself to the function implementing it.
 */
class IrRecordDecl(
  val name: IrRecordID,
  val fields: List<IrFieldDecl>,
  val superRecords: List<IrRecordID>,
  val methods: Map<String, IrFunctionID>,
) : IrTopLevelDecl

class IrFieldDecl(val name: IrFieldID, val type: IrType?)

class IrGlobalVarDecl(val name: IrVarID, val type: IrType?) : IrTopLevelDecl
