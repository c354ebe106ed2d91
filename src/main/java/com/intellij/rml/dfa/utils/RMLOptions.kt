package com.intellij.rml.dfa.utils

/**
 * Options of an analysis run, handed to every IR transform stage.
 * [inlineNamedLocals]: inline copies of every local variable, not only of the temporaries a front end
 * makes; the steps through such variables then leave the traces.
 */
class RMLOptions(val inlineNamedLocals: Boolean = false)
