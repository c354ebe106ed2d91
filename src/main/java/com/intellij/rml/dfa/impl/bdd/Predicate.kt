package com.intellij.rml.dfa.impl.bdd

/**
 * A boolean formula over BDD variables, as [BddNode.generateCondition] renders a BDD.
 */
sealed class Predicate {
  data object ConstTrue : Predicate() {
    override fun toString(): String = "true"
  }

  data object ConstFalse : Predicate() {
    override fun toString(): String = "false"
  }

  /** The variable itself, or its negation when [negated]. */
  data class Var(val variable: Int, val negated: Boolean) : Predicate() {
    override fun toString(): String = if (negated) "!v$variable" else "v$variable"
  }

  /**
   * Every And, Or and If prints in parentheses, so output never depends on precedence: "(v1 & (v2
   * | !v3))".
   */
  data class And(val left: Predicate, val right: Predicate) : Predicate() {
    override fun toString(): String = "($left & $right)"
  }

  data class Or(val left: Predicate, val right: Predicate) : Predicate() {
    override fun toString(): String = "($left | $right)"
  }

  /** [thenBranch] where [variable] is 1, [elseBranch] where it is 0. */
  data class If(val variable: Int, val thenBranch: Predicate, val elseBranch: Predicate) : Predicate() {
    override fun toString(): String = "(v$variable ? $thenBranch : $elseBranch)"
  }
}
