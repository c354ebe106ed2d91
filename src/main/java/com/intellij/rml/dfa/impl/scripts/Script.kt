package com.intellij.rml.dfa.impl.scripts

import com.intellij.rml.dfa.AnalysisPass
import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.rml.ast.RelExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDecl

/** A compiled analysis: the relations it declares and the rules that compute them, in order. */
interface Script {
  val name: String
  val pass: AnalysisPass
  val relations: List<ScriptRelation>
  val rules: List<ScriptRule>
}

/**
 * A declared relation, with its kind and one domain type per column, in column order.
 */
class ScriptRelation(val name: String, val kind: RmlRelationDecl.Kind, val domainTypes: List<DomainType>)

/** Assigns [expr], a relation over [variables], to relation [relationName]. */
class ScriptRule(val relationName: String, val variables: List<String>, val expr: RelExpr)

/** A script compiled from a program of the RML DSL. */
class RMLScriptDSL(
  override val name: String,
  override val pass: AnalysisPass,
  override val relations: List<ScriptRelation>,
  override val rules: List<ScriptRule>,
) : Script
