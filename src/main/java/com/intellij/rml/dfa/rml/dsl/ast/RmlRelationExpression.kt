package com.intellij.rml.dfa.rml.dsl.ast

import com.intellij.rml.dfa.rml.dsl.lang.ArgumentValue

/** An expression of an RML rule whose value is a relation over its free variables. */
sealed class RmlRelationExpression

/** The tuples of the declared relation [relationName] that match [arguments]. */
class RmlAtomicExpr(val relationName: String, val arguments: List<ArgumentValue>) : RmlRelationExpression() {
  /**
   * Prints e.g. R(x, "a") for a variable and a constant argument; each argument uses its own
   * toString.
   */
  override fun toString(): String = arguments.joinToString(", ", "$relationName(", ")")
}

/** A built-in relation [predicate] over variables. */
class RmlPredefinedPredicateExpr(val predicate: String, val arguments: List<ArgumentValue>) : RmlRelationExpression() {
  override fun toString(): String = arguments.joinToString(", ", "$predicate(", ")")
}

/** The relation without variables that holds exactly when [flag] is set. */
class RmlBoolToRelationExpr(val flag: RmlBooleanExpression.Flag) : RmlRelationExpression() {
  override fun toString(): String = flag.toString()
}

class RmlBinaryExpr(
  val binOp: RelationBinOp,
  val leftExpr: RmlRelationExpression,
  val rightExpr: RmlRelationExpression,
) : RmlRelationExpression() {
  enum class RelationBinOp(val sign: String) { AND("&"), OR("|"), IMPLICATE("->") }

  /**
   * Always parenthesised, so nested operators print unambiguously, e.g. (a & (b | c)).
   */
  override fun toString(): String = "($leftExpr ${binOp.sign} $rightExpr)"
}

class RmlQuantifyExpr(
  val quantifierType: QuantifierType,
  val quantifiers: List<Quantifier>,
  val expression: RmlRelationExpression,
) : RmlRelationExpression() {
  enum class QuantifierType { EXIST, FORALL }

  /** Declares variable [name] of the domain type named [domainTypeName] for the body. */
  class Quantifier(val name: String, val domainTypeName: String) {
    override fun toString(): String = "$name: $domainTypeName"
  }

  /**
   * Prints e.g. exist(x: T, y: T) { R(x, y) }.
   */
  override fun toString(): String = "${quantifierType.name.lowercase()}(${quantifiers.joinToString()}) { $expression }"
}

/**
 * `left eqOp right`, negated when [negation] is set. With two variables, a variable [relationalOp]
 * joins the comparison as a third variable.
 */
class RmlVariableComparisonExpr(
  val left: ArgumentValue,
  val right: ArgumentValue,
  val eqOp: ComparisonOp,
  val negation: Boolean = false,
  val relationalOp: ArgumentValue? = null,
) : RmlRelationExpression() {
  enum class ComparisonOp(val sign: String) { EQ("=="), LESS("<"), LESS_EQ("<="), GREATER(">"), GREATER_EQ(">=") }

  override fun toString(): String {
    // relationalOp is printed only when set, e.g. x < y by op.
    val text = "$left ${eqOp.sign} $right" + if (relationalOp != null) " by $relationalOp" else ""
    // The negation wraps the whole comparison, e.g. !(x == y).
    return if (negation) "!($text)" else text
  }
}

/** Binds the variable [left] to the value of the expression [right]. */
class RmlVariableEquivalenceExpr(val left: ArgumentValue, val right: RmlRelationExpression) : RmlRelationExpression() {
  override fun toString(): String = "$left := $right"
}

class RmlUnaryExpr(val unaryOp: RelationUnaryOp, val subexpr: RmlRelationExpression) : RmlRelationExpression() {
  enum class RelationUnaryOp { NOT }

  /**
   * NOT is the only unary operator, so the operator itself is not printed.
   */
  override fun toString(): String = "!$subexpr"
}

class RmlIfExpr(
  val condition: RmlCondition,
  val trueBranch: RmlRelationExpression,
  val falseBranch: RmlRelationExpression,
) : RmlRelationExpression() {
  override fun toString(): String = "if ($condition) $trueBranch else $falseBranch"
}

/**
 * Orders the values of variable [attr] along [expression], starting from the relations named in
 * [startingFromRelation], up to [max].
 */
class RmlOrderExpr(
  val attr: ArgumentValue,
  val expression: RmlRelationExpression,
  val startingFromRelation: List<String>,
  val max: Int,
) : RmlRelationExpression() {
  /**
   * startingFromRelation and max are left out of the printed form.
   */
  override fun toString(): String = "order($attr, $expression)"
}

/** [expr], evaluated without semi-naive evaluation. */
class RmlDisableSemiNaiveExpr(val expr: RmlRelationExpression) : RmlRelationExpression() {
  override fun toString(): String = "disableSemiNaive($expr)"
}

sealed class RmlCondition {
  /** Holds when the relation [expr] is not empty. */
  class RelationCondition(val expr: RmlRelationExpression) : RmlCondition() {
    override fun toString(): String = expr.toString()
  }

  class BooleanCondition(val expr: RmlBooleanExpression) : RmlCondition() {
    override fun toString(): String = expr.toString()
  }
}

/** A boolean expression over named flags, which are set or not for a whole run. */
sealed class RmlBooleanExpression {
  class Flag(val name: String) : RmlBooleanExpression() {
    override fun toString(): String = name
  }
}
