package com.intellij.rml.dfa

/** A stage of an analysis run; each pass runs the analyses registered for it. */
data class AnalysisPass(val name: String)
