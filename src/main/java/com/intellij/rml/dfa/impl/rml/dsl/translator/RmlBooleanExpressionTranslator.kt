package com.intellij.rml.dfa.impl.rml.dsl.translator

import com.intellij.rml.dfa.impl.rml.ast.Context
import com.intellij.rml.dfa.impl.rml.ast.RelExpr
import com.intellij.rml.dfa.impl.rml.ast.RelExprPredefinedPredicate
import com.intellij.rml.dfa.impl.scripts.VariablesManager
import com.intellij.rml.dfa.rml.dsl.ast.RmlBooleanExpression

/**
 * Translates a boolean condition into a relation without variables: a flag becomes the predefined
 * predicate of its name. Flags are no variables, so nothing is registered in [manager].
 */
class RmlBooleanExpressionTranslator(
  private val context: Context,
  @Suppress("UNUSED_PARAMETER") manager: VariablesManager
) {
  /**
   * This is an exhaustive `when` over the sealed type, so a new kind of boolean expression will
   * not compile until it is translated. The flag's name passes through unchanged.
   */
  fun translate(expr: RmlBooleanExpression): RelExpr = when (expr) {
    is RmlBooleanExpression.Flag -> RelExprPredefinedPredicate(expr.name, context)
  }
}
