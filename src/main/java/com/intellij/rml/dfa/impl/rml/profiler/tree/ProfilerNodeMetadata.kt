package com.intellij.rml.dfa.impl.rml.profiler.tree

/** Tags of profiler nodes. */
enum class ProfilerNodeMetadata {
    /** A node whose children each measure one function of a set. */
    FUNCTION_SET
}
