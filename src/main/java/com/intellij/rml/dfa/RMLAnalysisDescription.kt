package com.intellij.rml.dfa

import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDecl

/** The analyses to run in each pass, and the relations that state dependencies between attributes. */
class RMLAnalysisDescription(
  val analyses: Map<AnalysisPass, List<DfaAnalysisSpecification>>,
  val attributeDependencyInfo: AttributeDependencyInfo = AttributeDependencyInfo(),
) {
  /**
   * In each of [dependencyRelations] column 0 depends on the attributes of every later column; in
   * each of [reverseDependencyRelations] column 1 depends on column 0.
   */
  class AttributeDependencyInfo(
    val dependencyRelations: List<RmlRelationDecl> = emptyList(),
    val reverseDependencyRelations: List<RmlRelationDecl> = emptyList(),
  )
}
