/*
 * For a function, each local variable chosen for inlining is examined if it has exactly three
 * usages: a declaration, one assignment and one plain copy into another variable later in the same
 * block. A qualifying copy is recorded as replaced by a clone of the assignment that writes to the
 * copy's target. A first clone pass swaps statements for their latest recorded replacement. A
 * second pass drops every statement that still names a removed variable, which removes the
 * declarations and the original assignments.
 */
package com.intellij.rml.dfa.impl.transform

import com.intellij.rml.dfa.impl.utils.LogicException
import com.intellij.rml.dfa.impl.utils.collectVarIDs
import com.intellij.rml.dfa.impl.utils.findVarUsages
import com.intellij.rml.dfa.impl.utils.getLocalVarsForInlining
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrAssignmentLikeStmt
import com.intellij.rml.dfa.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.ir.ast.IrCloner
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrLocalVarDeclarationStmt
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.ir.ast.VarIDContext
import com.intellij.rml.dfa.utils.RMLOptions

/**
 * Maps a statement to its replacement, and a replacement may itself be mapped again, forming a
 * chain.
 */
private typealias StmtMap = MutableMap<IrStatement, IrStatement>

/**
 * Removes local variables that are declared, assigned once and then copied once into another variable
 * within the same block, by assigning the value directly to the target of the copy.
 */
class InlineVariables1Stage : IrTransformStage {
    override val name: String = "Inline useless variable assignments"

    override fun transform(decl: IrTopLevelDecl, options: RMLOptions): IrTopLevelDecl {
        if (decl !is IrFunctionDecl)
            return decl

        val removedIDs = mutableSetOf<IrVarID>()
        val varUsages = decl.findVarUsages()
        val modifiedStatements: StmtMap = mutableMapOf()
        // Keyed by the variable read in a replacement that is a plain copy, so a later copy of
        // that variable builds on the replacement.
        val replacedReassignments = mutableMapOf<IrVarID, IrAssignmentStmt>()

        fun latestVersion(stmt: IrStatement): IrStatement {
            return findModification(stmt, modifiedStatements)
        }

        val localUselessVars = decl.getLocalVarsForInlining(options)
        for (localVarID in localUselessVars) {
            val usages = varUsages[localVarID] ?: continue
            // The code takes usage 0 as the declaration, usage 1 as the assignment and usage 2 as
            // the read.
            if (usages.size != 3) continue

            val definition = usages[0]
            if (definition.context.stmt !is IrLocalVarDeclarationStmt) continue

            val assignment = usages[1]
            val read = usages[2]

            if (assignment.block != read.block) continue

            // An earlier iteration may already have rewritten this assignment. For example, with
            // `t1 = f(); t2 = t1; y = t2`, `t2 = t1` becomes `t2 = f()` first, and that version is
            // what gets moved into `y`.
            val assignmentModified = assignment.context.stmt?.let { latestVersion(it) }
            if (assignmentModified !is IrAssignmentLikeStmt) continue

            var reassignment = read.context.stmt as? IrAssignmentStmt ?: continue
            val reassignmentValue = (reassignment.value as? IrVarRefExpr)?.variable ?: continue
            // With `z = g(); x = z; y = x` and `x` handled first, `y = x` becomes `y = z`. When
            // `z` is handled, its copy is taken to be that `y = z`, so the chain grows to `y =
            // g()`.
            reassignment = replacedReassignments[reassignmentValue] ?: reassignment

            if (reassignmentValue != localVarID) continue
            // A copy back into the variable itself is not inlined.
            if (reassignment.result == localVarID) continue

            // The variables of the assignment must not occur in the instructions between the assignment
            // and the reassignment.
            val assignmentVarIDs = assignmentModified.collectVarIDs()
            // Only instructions strictly between the two statements are checked, and adjacent
            // statements give an empty range.
            val instructionsBetween = assignment.block.instructions.slice(assignment.indexInBlock + 1 until read.indexInBlock)
            val varsAcrossInstructionsBetween = instructionsBetween.flatMap { it.collectVarIDs() }
            // Moving the assignment down to the copy would reorder it past any statement that
            // touches its result or its operands.
            if (assignmentVarIDs.any { varsAcrossInstructionsBetween.contains(it) }) continue

            val modifiedStmt = assignmentModified.clone(object : IrCloner {
                // Every result ID becomes the copy's target, and the copy's location is kept.
                override fun cloneResultVarID(varID: IrVarID, context: VarIDContext): IrVarID = reassignment.result
                override fun cloneLocation(oldLocation: IrLocation): IrLocation = reassignment.location
            })
            // The key may already be a replacement, which extends the chain that findModification
            // follows.
            modifiedStatements[reassignment] = modifiedStmt

            // Remember the modified statement for later reassignments from the same variable
            val fromRead = (modifiedStmt as? IrAssignmentStmt)?.value as? IrVarRefExpr
            fromRead?.variable?.let { replacedReassignments[it] = modifiedStmt as IrAssignmentStmt }

            removedIDs += localVarID
        }

        return decl
            .clone(object : IrCloner {
                override fun cloneStatement(statement: IrStatement): IrStatement {
                    // Inline that local var here
                    val modified = latestVersion(statement)
                    // The original assignment to a removed variable has no replacement. It is
                    // cloned as is here and then dropped by the next pass.
                    if (modified is IrAssignmentLikeStmt && modified.result in removedIDs)
                        return super.cloneStatement(statement)

                    return modified
                }
            })
            .clone(object : IrCloner {
                // This removes the declaration and the assignment of each inlined variable.
                override fun filterStatement(statement: IrStatement): Boolean {
                    // Drop statements that still refer to removed variables
                    return statement.collectVarIDs().none { it in removedIDs }
                }
            })
    }

    // Follows the chain of replacements recorded for a statement
    private fun findModification(stmt: IrStatement, map: StmtMap): IrStatement {
        // A statement seen twice means the map holds a cycle, which raises a LogicException
        // instead of looping forever.
        val visitedStmts = mutableSetOf<IrStatement>()
        var current: IrStatement = stmt
        while (true) {
            if (current in visitedStmts) {
                throw LogicException("Infinite loop while looking for a modified statement")
            }
            visitedStmts += current

            // Returns the last statement of the chain, or the input itself when it has no entry.
            current = map[current] ?: return current
        }
    }
}
