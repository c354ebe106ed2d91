package com.intellij.rml.dfa.impl.ifds

/**
 * Type that represents output node of the IFDS algorithm
 */
data class Output(val depVar: DependentVar, val accessPath: AccessPath)
