package com.intellij.rml.dfa.rml.dsl.ast

/** An RML program: the relations it declares and the rules that compute them, in order. */
class RmlProgram(val relations: List<RmlRelationDecl>, val rules: List<RmlRule>)

/** Relation [name] of the [kind] block, with one column per domain type named in [domainTypeNames]. */
class RmlRelationDecl(val name: String, val kind: Kind, val domainTypeNames: List<String>) {
  enum class Kind { INPUT, OUTPUT, TEMP }
}

/** `relationName(variables) := expression`: assigns to the relation the tuples the expression gives. */
class RmlRule(val relationName: String, val variables: List<String>, val expression: RmlRelationExpression)
