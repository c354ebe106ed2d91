package com.intellij.rml.dfa.impl.ir.cfg

/** A value the analysis holds for a variable, as a custom evaluation statement takes and gives it. */
interface DfaValue
