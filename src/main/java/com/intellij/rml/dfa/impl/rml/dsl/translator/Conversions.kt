/*
 * Maps each DSL comparison operator onto the relation-expression operator of the same name, and
 * wraps a DSL function over attribute keys as a relation function that yields an attribute.
 */
package com.intellij.rml.dfa.impl.rml.dsl.translator

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.rml.ast.RelExprComparison
import com.intellij.rml.dfa.impl.rml.ast.RelExprFunction
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr.ComparisonOp

/**
 * The when is exhaustive over the enum, so a new DSL operator will not compile here until it gets
 * a counterpart.
 */
internal fun convert(op: ComparisonOp): RelExprComparison.BinOp = when (op) {
  ComparisonOp.EQ -> RelExprComparison.BinOp.EQ
  ComparisonOp.LESS -> RelExprComparison.BinOp.LESS
  ComparisonOp.LESS_EQ -> RelExprComparison.BinOp.LESS_EQ
  ComparisonOp.GREATER -> RelExprComparison.BinOp.GREATER
  ComparisonOp.GREATER_EQ -> RelExprComparison.BinOp.GREATER_EQ
}

/** The DSL function works on attribute keys; the evaluated one on attributes. */
internal fun translateCustomFunction(function: (List<List<String>>) -> String): RelExprFunction =
  RelExprFunction { tuples -> Attribute(function(tuples.map { tuple -> tuple.map { it.key } })) }
