package com.intellij.rml.dfa.impl.rml.ast

/** State of the translation of one rule that every node built takes over. */
class Context {
  /** Set while the nodes of a subtree to be evaluated without semi-naive evaluation are built. */
  var isDisableSemiNaive: Boolean = false
}
