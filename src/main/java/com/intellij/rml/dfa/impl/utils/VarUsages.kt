package com.intellij.rml.dfa.impl.utils

import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrLocalVarDeclarationStmt
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.VarIDContext
import com.intellij.rml.dfa.ir.ast.VarRole
import com.intellij.rml.dfa.ir.ast.forEachVarID
import com.intellij.rml.dfa.ir.ast.varIDParts
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.utils.RMLOptions

/**
 * One occurrence of a variable: statement [indexInBlock] of [block]; a parameter occurs at -1 of the
 * start block, a jump's condition after the block's last statement.
 */
data class VarUsage(val context: VarIDContext, val block: IrCFGBlock, val indexInBlock: Int, val isWrite: Boolean)

/**
 * The usages of the function's own variables (parameters and declared locals; globals are left out),
 * each variable's in the order of the blocks and statements. With [lValuesAreWrites] a statement's
 * result and a parameter (which receives its argument) are writes; otherwise every usage is reported
 * as no write, for callers that only count usages. A declaration is never a write.
 */
fun findVarUsages(function: IrFunctionDecl, lValuesAreWrites: Boolean = false): Map<IrVarID, List<VarUsage>> {
  /**
   * Only parameters and declared locals are tracked; any other var ID, such as a global's, is
   * skipped below.
   */
  val own = function.parameters.map { it.name }.toSet() + function.getLocalVars()
  /**
   * Variables keep the order in which they are first met, and each list grows in walk order.
   */
  val usages = LinkedHashMap<IrVarID, MutableList<VarUsage>>()
  function.forEachVarID { part, block, index ->
    if (part.varID in own) {
      // A Written role only counts with [lValuesAreWrites]; by default no usage is a write.
      usages.getOrPut(part.varID) { mutableListOf() } += VarUsage(part.context, block, index, lValuesAreWrites && part.role == VarRole.Written)
    }
  }
  return usages
}

/**
 * Uses the default, so none of the returned usages is a write.
 */
fun IrFunctionDecl.findVarUsages(): Map<IrVarID, List<VarUsage>> = findVarUsages(this)

/**
 * The variables written exactly once according to [usages] (found with writes marked), each with the
 * statement writing it, null for a parameter.
 */
fun getVarsAssignedToOnce(
  function: IrFunctionDecl,
  usages: Map<IrVarID, List<VarUsage>> = findVarUsages(function, lValuesAreWrites = true),
): Map<IrVarID, IrStatement?> = buildMap {
  for ((varID, varUsages) in usages) {
    val writes = varUsages.filter { it.isWrite }
    // Variables with no write, or with more than one, are left out. If the usages were found
    // without marking writes, nothing qualifies and the map is empty.
    if (writes.size == 1) put(varID, writes[0].context.stmt)
  }
}

fun IrFunctionDecl.getVarsAssignedToOnce(): Map<IrVarID, IrStatement?> = getVarsAssignedToOnce(this)

/**
 * Scans every instruction of every block, so a declaration is found wherever it sits.
 */
private fun IrFunctionDecl.localDeclarations(): List<IrLocalVarDeclarationStmt> =
  body.blocks.flatMap { it.instructions }.filterIsInstance<IrLocalVarDeclarationStmt>()

/** The variables the function body declares. */
fun IrFunctionDecl.getLocalVars(): Set<IrVarID> = localDeclarations().mapTo(LinkedHashSet()) { it.name }

/** The local variables whose copies may be inlined: the temporaries a front end makes. */
fun IrFunctionDecl.getLocalVarsForInlining(@Suppress("UNUSED_PARAMETER") options: RMLOptions): Set<IrVarID> =
  localDeclarations().filter { it.isTempVar }.mapTo(LinkedHashSet()) { it.name }

/** Every var ID of the statement, in the order of its parts. */
fun IrStatement.collectVarIDs(): List<IrVarID> = varIDParts().map { it.varID }
