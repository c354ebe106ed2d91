package com.intellij.rml.dfa.impl.ifds

/**
 * Type that represents output node of the IFDS algorithm
 */
data class Output(val depVar: DependentVar, val accessPath: AccessPath) {
    /**
     * The string repeats the data class fields so outputs are easy to read in logs.
     */
    override fun toString(): String = "Output(depVar=$depVar, accessPath=$accessPath)"
}
