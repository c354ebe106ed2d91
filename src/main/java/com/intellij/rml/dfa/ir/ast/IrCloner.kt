package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.cfg.IrJump

/**
 * Where a var ID occurs: as the [index]-th var ID of statement [stmt] or of [jump]'s condition,
 * counted from 0 in the order of their parts (a result first), or as the name of parameter [decl].
 */
data class VarIDContext(val stmt: IrStatement?, val index: Int, val decl: IrParameterDecl? = null, val jump: IrJump? = null) {
  /**
   * A parameter name is the declaration's only var ID, so its index is always 0.
   */
  constructor(decl: IrParameterDecl) : this(null, 0, decl)
  /**
   * A jump has no statement, so stmt is null and the index counts the condition's var IDs from 0.
   */
  constructor(jump: IrJump, index: Int) : this(null, index, jump = jump)
}

/** Copies IR, each hook able to replace the part it is given; by default everything stays as it is. */
interface IrCloner {
  /**
   * Filtering runs before cloning, so a dropped statement never reaches cloneStatement. The result
   * is always a new block, even when no hook changes anything.
   */
  fun cloneBlock(block: IrCFGBlock): IrCFGBlock =
    IrCFGBlock.create(block.instructions.filter(::filterStatement).map(::cloneStatement))

  /** False leaves the statement out of its block. */
  fun filterStatement(statement: IrStatement): Boolean = true

  fun cloneStatement(statement: IrStatement): IrStatement = statement.clone(this)

  /**
   * Called for every var ID that is read or declared, and for parameter names. The default
   * cloneResultVarID ends here too.
   */
  fun cloneVarID(varID: IrVarID, context: VarIDContext): IrVarID = varID

  /** The var ID a statement assigns. */
  fun cloneResultVarID(varID: IrVarID, context: VarIDContext): IrVarID = cloneVarID(varID, context)

  /** The location of a statement. */
  fun cloneLocation(oldLocation: IrLocation): IrLocation = oldLocation

  /** Given each comparison once its var IDs have been cloned. */
  fun cloneComparisonCondition(condition: IrComparisonCondition): IrComparisonCondition = condition
}

/** Visits every var ID of a function: its parameters, then each block's statements and jump condition. */
open class IrRecursiveVisitor {
  open fun visitVarID(varID: IrVarID) {}
}

internal enum class VarRole { Declared, Written, Read }

internal class VarPart(val varID: IrVarID, val role: VarRole, val context: VarIDContext)

/** Passes the parts of one statement or jump condition through [mapVarID], numbering the var IDs as met. */
internal abstract class IrPartMapper(private val context: (Int) -> VarIDContext) {
  /**
   * Counts across every call on this mapper, so one mapper must serve exactly one statement or
   * condition. Reusing it would shift the indices.
   */
  private var index = 0

  protected abstract fun mapVarID(varID: IrVarID, role: VarRole, context: VarIDContext): IrVarID

  fun declared(varID: IrVarID) = mapVarID(varID, VarRole.Declared, context(index++))
  fun result(varID: IrVarID) = mapVarID(varID, VarRole.Written, context(index++))
  fun read(varID: IrVarID) = mapVarID(varID, VarRole.Read, context(index++))
  /**
   * The reference keeps its own location; only statement locations pass through location().
   */
  fun ref(expr: IrVarRefExpr) = IrVarRefExpr(read(expr.variable), expr.location)

  /**
   * Only variable references hold a var ID. Constants and front-end kinds pass through unchanged
   * and take no index.
   */
  fun expr(expr: IrExpr): IrExpr = when (expr) {
    is IrVarRefExpr -> ref(expr)
    else -> expr
  }

  fun exprs(exprs: List<IrExpr>) = exprs.map(::expr)

  fun condition(condition: IrCondition): IrCondition = when (condition) {
    is IrComparisonCondition -> comparison(IrComparisonCondition(expr(condition.left), expr(condition.right), condition.kind, condition.location))
  }

  protected open fun comparison(condition: IrComparisonCondition) = condition
  open fun location(location: IrLocation) = location
}

internal class CloningMapper(private val cloner: IrCloner, context: (Int) -> VarIDContext) : IrPartMapper(context) {
  /**
   * Only results go to cloneResultVarID; declared and read var IDs both go to cloneVarID.
   */
  override fun mapVarID(varID: IrVarID, role: VarRole, context: VarIDContext) =
    if (role == VarRole.Written) cloner.cloneResultVarID(varID, context) else cloner.cloneVarID(varID, context)

  override fun comparison(condition: IrComparisonCondition) = cloner.cloneComparisonCondition(condition)
  override fun location(location: IrLocation) = cloner.cloneLocation(location)
}

private class RecordingMapper(context: (Int) -> VarIDContext) : IrPartMapper(context) {
  val parts = mutableListOf<VarPart>()

  /**
   * Hands back each var ID unchanged, so rebuilding only records the parts and the rebuilt
   * statement is dropped.
   */
  override fun mapVarID(varID: IrVarID, role: VarRole, context: VarIDContext) = varID.also { parts += VarPart(varID, role, context) }
}

/**
 * The indices match those seen when cloning, because both go through rebuild with the same part
 * order.
 */
internal fun IrStatement.varIDParts(): List<VarPart> = RecordingMapper { VarIDContext(this, it) }.also { rebuild(it) }.parts

private fun IrJump.varIDParts(): List<VarPart> =
  if (this is IrConditionalJump) RecordingMapper { VarIDContext(this, it) }.also { it.condition(condition) }.parts else emptyList()

/**
 * Calls [action] for each var ID of the function with the block and the index in it: parameters
 * (which receive the arguments) at -1 of the start block, a jump's condition after the block's
 * last statement.
 */
internal fun IrFunctionDecl.forEachVarID(action: (VarPart, IrCFGBlock, Int) -> Unit) {
  // Parameters count as written because they receive the arguments before the start block runs.
  for (parameter in parameters) action(VarPart(parameter.name, VarRole.Written, VarIDContext(parameter)), body.startBlock, -1)
  for (block in body.blocks) {
    block.instructions.forEachIndexed { i, stmt -> stmt.varIDParts().forEach { action(it, block, i) } }
    // Jump parts take the index one past the last statement, e.g. 3 in a block of three
    // statements. A block without a jump adds nothing here.
    body.jumps[block]?.varIDParts()?.forEach { action(it, block, block.instructions.size) }
  }
}
