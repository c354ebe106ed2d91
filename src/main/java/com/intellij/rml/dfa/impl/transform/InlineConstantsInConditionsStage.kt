/*
 * Leaves any declaration other than a function unchanged. For a function, it first maps each local
 * variable that has a single recorded assignment whose value is a constant expression to that
 * constant. It then clones the function with a cloner that rewrites only comparisons whose two
 * sides are both plain variable references. When both sides are mapped, the left side is replaced
 * first and the right side is left as it is.
 */
package com.intellij.rml.dfa.impl.transform

import com.intellij.rml.dfa.impl.utils.getLocalVars
import com.intellij.rml.dfa.impl.utils.getVarsAssignedToOnce
import com.intellij.rml.dfa.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.ir.ast.IrCloner
import com.intellij.rml.dfa.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.ir.ast.IrConstantExpr
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.utils.RMLOptions

/**
 * Looks for comparisons of two variables where one of them is a local variable assigned exactly once
 * to a constant, and replaces that variable with the constant.
 */
class InlineConstantsInConditionsStage : IrTransformStage {
    override val name: String = "Inline constants in conditions"

    override fun transform(decl: IrTopLevelDecl, options: RMLOptions): IrTopLevelDecl {
        if (decl !is IrFunctionDecl) return decl

        val allLocalVars = decl.getLocalVars()
        val assignedToExactlyOnce = decl.getVarsAssignedToOnce()
                .filterKeys { it in allLocalVars }
        val constantVarMap = buildMap {
            for ((variable, assignment) in assignedToExactlyOnce) {
                // Single assignments made by other statement kinds are skipped, as are assignments
                // whose value is not a constant.
                if (assignment !is IrAssignmentStmt) continue
                val value = assignment.value as? IrConstantExpr ?: continue
                put(variable, value)
            }
        }

        return decl.clone(object : IrCloner {
            override fun cloneComparisonCondition(condition: IrComparisonCondition): IrComparisonCondition {
                val left = condition.left
                val right = condition.right

                // A comparison with a non-variable side, such as one that already holds a literal,
                // is returned unchanged.
                if (left !is IrVarRefExpr || right !is IrVarRefExpr)
                    return condition

                // For example, `a < b` with `a` mapped to the constant 5 becomes `5 < b`, and the
                // early return means `b` is never checked.
                constantVarMap[left.variable]?.let {
                    return IrComparisonCondition(
                        it,
                        right,
                        condition.kind,
                        condition.location,
                    )
                }

                constantVarMap[right.variable]?.let {
                    return IrComparisonCondition(
                        left,
                        it,
                        condition.kind,
                        condition.location,
                    )
                }

                return condition
            }
        })
    }
}
