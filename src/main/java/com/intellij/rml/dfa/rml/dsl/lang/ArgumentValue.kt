package com.intellij.rml.dfa.rml.dsl.lang

/** A value written as an argument of a relation or as a side of a comparison in an RML program. */
sealed class ArgumentValue {
  /** The text the value is passed on as. */
  abstract fun value(): String
}

/** A variable, typed by the relation column or quantifier it first meets. */
class AttributeVar(val name: String) : ArgumentValue() {
  override fun value(): String = name
  override fun toString(): String = name
}

/** `any()`: any value at this position. */
object Underscore : ArgumentValue() {
  override fun value(): String = "_"
  override fun toString(): String = "any()"
}

/** The attributes whose key matches the regular expression [value]. */
class RegexpValue(val value: String) : ArgumentValue() {
  override fun value(): String = value
  override fun toString(): String = "regexp(\"$value\")"
}

/** The attribute with key [value]. */
class ConstValue(val value: String) : ArgumentValue() {
  override fun value(): String = value
  override fun toString(): String = "\"$value\""
}

/** The single attribute key [function] computes from the tuples (as attribute keys) of relation [relName]. */
class CustomFunction(val relName: String, val function: (List<List<String>>) -> String) : ArgumentValue() {
  override fun value(): String = relName
  override fun toString(): String = "custom($relName)"
}

/** The number of the current iteration of the evaluation. */
object CurRMLIteration : ArgumentValue() {
  override fun value(): String = "\$curIteration"
  override fun toString(): String = "curIteration()"
}
