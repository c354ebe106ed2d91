package com.intellij.rml.dfa.impl.rml.dsl.translator

import com.intellij.rml.dfa.impl.rml.ast.Context
import com.intellij.rml.dfa.impl.rml.ast.RelExpr
import com.intellij.rml.dfa.impl.rml.ast.RelExprBinary
import com.intellij.rml.dfa.impl.rml.ast.RelExprPredefinedPredicate
import com.intellij.rml.dfa.impl.rml.ast.RelExprUnary
import com.intellij.rml.dfa.impl.scripts.VariablesManager
import com.intellij.rml.dfa.rml.dsl.ast.RmlBooleanExpression

/**
 * Translates a boolean condition into a relation without variables: a flag becomes the predefined
 * predicate of its name, and the operators take the codes of the relation translator. Flags are no
 * variables, so nothing is registered in [manager].
 */
class RmlBooleanExpressionTranslator(
  private val context: Context,
  @Suppress("UNUSED_PARAMETER") manager: VariablesManager
) {
  fun translate(expr: RmlBooleanExpression): RelExpr = when (expr) {
    is RmlBooleanExpression.Flag -> RelExprPredefinedPredicate(expr.name, context)
    is RmlBooleanExpression.Not -> RelExprUnary(translate(expr.expr), 0, context)
    is RmlBooleanExpression.Binary -> {
      val operation = when (expr.op) {
        RmlBooleanExpression.Binary.BoolBinOp.OR -> 0
        RmlBooleanExpression.Binary.BoolBinOp.AND -> 1
      }
      RelExprBinary(operation, translate(expr.left), translate(expr.right), context)
    }
  }
}
