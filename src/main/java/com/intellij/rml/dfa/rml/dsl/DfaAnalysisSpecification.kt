package com.intellij.rml.dfa.rml.dsl

import com.intellij.rml.dfa.rml.dsl.ast.RmlProgram

/** An analysis written in the RML DSL. */
interface DfaAnalysisSpecification {
  val name: String

  fun buildRmlProgram(): RmlProgram
}
