package com.intellij.rml.dfa.impl.rml.ast

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.domains.DomainType

/** A node of a translated relation expression. */
sealed class RelExpr(context: Context) {
  /** Whether this node is evaluated without semi-naive evaluation, as the context said when it was built. */
  val isDisableSemiNaive: Boolean = context.isDisableSemiNaive
}

/** Relation [relationName] matched against [arguments]; [flags]: 0 variable, 1 constant, 2 any value, 3 regexp. */
class RelExprVar(val relationName: String, val arguments: Array<String>, val flags: IntArray, context: Context) : RelExpr(context)

/** Built-in relation [predicate] over the variables [arguments]; without arguments, a flag of the run. */
class RelExprPredefinedPredicate(val predicate: String, val arguments: Array<String>, context: Context) : RelExpr(context) {
  /**
   * Flags use this form; the empty argument array marks a predicate that reads no variables.
   */
  constructor(predicate: String, context: Context) : this(predicate, emptyArray(), context)
}

/** [operation]: 0 or, 1 and, 2 implication. */
class RelExprBinary(val operation: Int, val left: RelExpr, val right: RelExpr, context: Context) : RelExpr(context)

/** [operator]: 0 not. */
class RelExprUnary(val body: RelExpr, val operator: Int, context: Context) : RelExpr(context)

/** [quantifier]: 0 exists, 1 for all, over [variable] of [domainType]. */
class RelExprQuantify(val quantifier: Int, val variable: String, val domainType: DomainType, val body: RelExpr, context: Context) : RelExpr(context)

/** `left op right` over two variables, with the optional third variable [relOp]; negated when [negation]. */
class RelExprComparison(
  val left: String,
  val right: String,
  val relOp: String?,
  val leftType: DomainType?,
  val rightType: DomainType?,
  val relOpType: DomainType?,
  val op: BinOp,
  val negation: Boolean,
  context: Context,
) : RelExpr(context) {
  /**
   * The operators are shared with RelExprSingleAttribute, and the DSL operators map onto them one
   * to one by name.
   */
  enum class BinOp { EQ, LESS, LESS_EQ, GREATER, GREATER_EQ }
}

/** Computes, from the tuples of a relation, the attribute a variable is compared with. */
fun interface RelExprFunction {
  /**
   * Receives every tuple of the relation, each a list of attributes, and reduces them to the
   * single attribute the variable is compared with.
   */
  fun compute(tuples: List<List<Attribute>>): Attribute
}

/**
 * `variable op value`, negated when [negation]: [value] is a constant attribute key, or else the value
 * is [function] of the relation [relName] (or, without a function, the value named [relName]).
 */
class RelExprSingleAttribute private constructor(
  val variable: String,
  val value: String?,
  val relName: String?,
  val function: RelExprFunction?,
  val op: RelExprComparison.BinOp,
  val negation: Boolean,
  context: Context,
) : RelExpr(context) {
  /**
   * Comparison with a constant: [value] is set, while [relName] and [function] stay null.
   */
  constructor(variable: String, value: String, op: RelExprComparison.BinOp, negation: Boolean, context: Context) :
    this(variable, value, null, null, op, negation, context)

  /**
   * Comparison with a value taken from relation [relName], and [value] stays null. These two
   * constructors are the only way in, so exactly one of [value] and [relName] is non-null.
   */
  constructor(variable: String, relName: String, function: RelExprFunction?, op: RelExprComparison.BinOp, negation: Boolean, context: Context) :
    this(variable, null, relName, function, op, negation, context)
}

/** The values of [variable] whose key matches [regexp] when [matches], else those that don't. */
class RelExprAttributeRegexp(val variable: String, val regexp: String, val matches: Boolean, context: Context) : RelExpr(context)

/** Binds [variable] to the value of [expr]. */
class RelExprVarEquivalence(val variable: String, val expr: RelExpr, context: Context) : RelExpr(context)

/** [trueBranch] when [condition] is not empty, else [falseBranch]. */
class RelExprIf(val condition: RelExpr, val trueBranch: RelExpr, val falseBranch: RelExpr, context: Context) : RelExpr(context)

/** Orders the values of [variable] along [expr], starting from [startingFromRelations], up to [max]. */
class RelExprOrder(
  val expr: RelExpr,
  val variable: String,
  val startingFromRelations: List<String>,
  val max: Int,
  context: Context,
) : RelExpr(context)
