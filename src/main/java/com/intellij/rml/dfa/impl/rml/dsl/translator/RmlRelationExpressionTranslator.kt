/*
 * Translates the relation expressions of the RML DSL syntax tree into RelExpr nodes, recursing
 * through nested subexpressions with a single translate method. Along the way it uses the shared
 * VariablesManager to check and record which domain each attribute variable belongs to. Relations
 * fix a variable's domain on first use, and quantifiers scope theirs. Boolean if-conditions go to
 * a boolean translator that shares the same context and manager. The order in which subexpressions
 * are translated matters, because a variable's domain must already be recorded before a comparison
 * can check it.
 */
package com.intellij.rml.dfa.impl.rml.dsl.translator

import com.intellij.rml.dfa.RmlParseException
import com.intellij.rml.dfa.impl.rml.ast.Context
import com.intellij.rml.dfa.impl.rml.ast.RelExpr
import com.intellij.rml.dfa.impl.rml.ast.RelExprAttributeRegexp
import com.intellij.rml.dfa.impl.rml.ast.RelExprBinary
import com.intellij.rml.dfa.impl.rml.ast.RelExprComparison
import com.intellij.rml.dfa.impl.rml.ast.RelExprIf
import com.intellij.rml.dfa.impl.rml.ast.RelExprOrder
import com.intellij.rml.dfa.impl.rml.ast.RelExprPredefinedPredicate
import com.intellij.rml.dfa.impl.rml.ast.RelExprQuantify
import com.intellij.rml.dfa.impl.rml.ast.RelExprSingleAttribute
import com.intellij.rml.dfa.impl.rml.ast.RelExprUnary
import com.intellij.rml.dfa.impl.rml.ast.RelExprVar
import com.intellij.rml.dfa.impl.rml.ast.RelExprVarEquivalence
import com.intellij.rml.dfa.impl.scripts.VariablesManager
import com.intellij.rml.dfa.rml.dsl.ast.RmlAtomicExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlBinaryExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlBoolToRelationExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlCondition
import com.intellij.rml.dfa.rml.dsl.ast.RmlDisableSemiNaiveExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlIfExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlOrderExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlPredefinedPredicateExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlQuantifyExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlUnaryExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableEquivalenceExpr
import com.intellij.rml.dfa.rml.dsl.lang.AttributeVar
import com.intellij.rml.dfa.rml.dsl.lang.ConstValue
import com.intellij.rml.dfa.rml.dsl.lang.CurRMLIteration
import com.intellij.rml.dfa.rml.dsl.lang.CustomFunction
import com.intellij.rml.dfa.rml.dsl.lang.RegexpValue
import com.intellij.rml.dfa.rml.dsl.lang.Underscore

/**
 * Holds no state of its own beyond its collaborators, so the domain bookkeeping in the manager
 * persists across translate calls on the same instance.
 */
class RmlRelationExpressionTranslator(
  private val context: Context,
  private val manager: VariablesManager
) {
  /**
   * Shares this translator's context and manager, so variables typed in relation code are visible
   * to boolean conditions, and the other way round.
   */
  private val boolExprTranslator = RmlBooleanExpressionTranslator(context, manager)

  /**
   * Dispatches exhaustively on the expression kind, and any user error is reported as
   * RmlParseException.
   */
  fun translate(expr: RmlRelationExpression): RelExpr {
    return when (expr) {
      is RmlAtomicExpr -> {
        val relationName = expr.relationName
        val relation = manager.getRelation(relationName)
                       ?: throw RmlParseException("Relation ${relationName} is not registered in input/output/temp block")
        // zip pairs arguments with the relation's domains only up to the shorter list. The first
        // relation a variable appears in fixes its domain, and later uses must match exactly: for
        // example, x in A(x) typed Node and then B(x) typed Type fails here.
        expr.arguments.zip(relation).forEach { (arg, relationDomain) ->
          if (arg is AttributeVar) {
            val varName = arg.name
            // Marks the variable as used, which the quantifier check later requires before it
            // removes the variable.
            manager.useDomain(varName)
            when (val domain = manager.getDomain(varName)) {
              null -> manager.addDomain(varName, relationDomain)
              relationDomain -> {}
              else -> throw RmlParseException("Actual type of ${varName} is ${domain.name}, but expected ${relationDomain.name} in ${relationName}")
            }
          }
        }
        // argument flags: 0 variable, 1 constant, 2 any value, 3 regexp
        val flags = expr.arguments.map {
          when (it) {
            is Underscore -> 2
            is AttributeVar -> 0
            is RegexpValue -> 3
            is ConstValue -> 1
            is CustomFunction -> throw RmlParseException("Usage of custom function in relational expression is not allowed")
            is CurRMLIteration -> throw RmlParseException("Usage of custom function in relational expression is not allowed")
          }
        }
        // Argument values and flags are passed as parallel arrays indexed by argument position.
        RelExprVar(
          relationName,
          expr.arguments.map { it.value() }.toTypedArray(),
          flags.toIntArray(),
          context
        )
      }
      is RmlPredefinedPredicateExpr -> {
        // Predefined predicates accept only variables. Unlike relations, they neither assign nor
        // check domains, and only mark the variables as used.
        val arguments = expr.arguments.map { arg ->
          if (arg is AttributeVar) arg.name
          else throw RmlParseException("Constant relation $expr have to take only variable arguments")
        }
        for (argument in arguments) {
          manager.useDomain(argument)
        }
        val predicate = expr.predicate
        RelExprPredefinedPredicate(predicate, arguments.toTypedArray(), context)
      }
      is RmlBoolToRelationExpr -> RelExprPredefinedPredicate(expr.flag.name, context)
      is RmlBinaryExpr -> {
        // The numeric operation codes are what RelExprBinary receives: OR is 0, AND is 1 and
        // IMPLICATE is 2.
        val operation = when (expr.binOp) {
          RmlBinaryExpr.RelationBinOp.AND -> 1
          RmlBinaryExpr.RelationBinOp.OR -> 0
          RmlBinaryExpr.RelationBinOp.IMPLICATE -> 2
        }
        // The left side is translated before the right, so a variable typed by a relation on the
        // left already has a domain when a comparison on the right looks it up.
        RelExprBinary(operation,
                      translate(expr.leftExpr),
                      translate(expr.rightExpr),
                      context
        )
      }
      is RmlQuantifyExpr -> {
        for (quantifier in expr.quantifiers) {
          // Rejecting a name that already has a domain prevents a quantifier from shadowing an
          // outer or earlier variable.
          if (manager.containsDomain(quantifier.name)) throw RmlParseException("Redefinition of variable ${quantifier.name} in quantify expression")
          if (!manager.typeManager.containsDomainType(quantifier.domainTypeName)) throw RmlParseException("Domain type ${quantifier.domainTypeName} doesn't exist")
          val domainType = manager.typeManager.getDomainType(quantifier.domainTypeName)
          manager.addDomain(quantifier.name, domainType)
        }
        
        // The body is translated while the quantified variables are registered, so that relations
        // and comparisons inside it can see their domains.
        var body = translate(expr.expression)
        val quantifier = when (expr.quantifierType) {
          RmlQuantifyExpr.QuantifierType.EXIST -> 0
          RmlQuantifyExpr.QuantifierType.FORALL -> 1
        }
        
        // Wrapping in reverse order makes the first listed quantifier the outermost. For example,
        // exists(a: D, b: E) body becomes Quantify(a, Quantify(b, body)).
        for (attribute in expr.quantifiers.reversed()) {
          if (!manager.wasDomainUsed(attribute.name)) throw RmlParseException("Variable ${attribute.name} of quantify expression is not used in expression ${expr.expression}")
          // Removing the domain ends the variable's scope, so the same name can be quantified
          // again elsewhere.
          manager.removeDomain(attribute.name)
          body = RelExprQuantify(quantifier, attribute.name, manager.typeManager.getDomainType(attribute.domainTypeName), body, context)
        }
        
        body
      }
      is RmlVariableComparisonExpr -> {
        val left = expr.left
        val right = expr.right
        
        if (left !is AttributeVar) throw RmlParseException("Left argument of equality comparison is expected to be attribute variable")
        
        val binOp = convert(expr.eqOp)
        manager.useDomain(left.name)
        
        when (right) {
          is AttributeVar -> {
            manager.useDomain(right.name)
            val leftType = manager.getDomain(left.name)
            val rightType = manager.getDomain(right.name)
            // Both sides must already have domains, from an earlier relation or an enclosing
            // quantifier, because a comparison never assigns one.
            if (leftType == null || rightType == null) throw RmlParseException("Unknown domain type in equality expression $expr")
            
            val relationalOp = expr.relationalOp
            // An attribute variable in the relational-operator slot is treated as a third variable
            // that is passed along with its own domain.
            val relOpDomainName = if (relationalOp is AttributeVar) relationalOp.name else null
            if (relOpDomainName != null) {
              manager.useDomain(relOpDomainName)
            }
            
            RelExprComparison(
              left.name,
              right.name,
              relOpDomainName,
              manager.getDomain(left.name),
              manager.getDomain(right.name),
              if (relOpDomainName != null) manager.getDomain(relOpDomainName) else null,
              binOp,
              expr.negation,
              context
            )
          }
          is ConstValue -> {
            // A constant operand compares the attribute to a fixed value, and the constant's type
            // is not checked against the variable's domain.
            RelExprSingleAttribute(
              left.name,
              right.value,
              binOp,
              expr.negation,
              context
            )
          }
          is RegexpValue -> {
            if (binOp != RelExprComparison.BinOp.EQ) throw RmlParseException("Only \"equals\" is supported in regexp comparison operator")
            // This branch passes the inverse of the negation flag, unlike the other comparison
            // branches.
            RelExprAttributeRegexp(left.name, right.value, !expr.negation, context)
          }
          is CustomFunction -> {
            val function = translateCustomFunction(right.function)
            RelExprSingleAttribute(
              left.name, right.relName, function, binOp, expr.negation, context
            )
          }
          is CurRMLIteration -> {
            // The current iteration is passed as a literal attribute name, with no function
            // attached.
            RelExprSingleAttribute(left.name, "\$curIteration", null, binOp, expr.negation, context)
          }
          is Underscore -> {
            throw RmlParseException("Usage of any() expression in equality comparison is not allowed")
          }
        }
      }
      is RmlVariableEquivalenceExpr -> {
        val left = expr.left
        if (left !is AttributeVar) throw RmlParseException("Left argument of equality comparison is expected to be attribute variable")
        manager.useDomain(left.name)
        // The left variable is marked used before the right side is translated, and the right side
        // may introduce its own typing.
        val right = translate(expr.right)
        
        RelExprVarEquivalence(left.name, right, context)
      }
      is RmlUnaryExpr -> {
        val body = translate(expr.subexpr)
        val operator = when (expr.unaryOp) {
          RmlUnaryExpr.RelationUnaryOp.NOT -> 0
        }
        // NOT is the only unary operator, and it is encoded as 0.
        RelExprUnary(body, operator, context)
      }
      is RmlIfExpr -> {
        // Both branches are translated before the condition, so any domains they assign are
        // already known when the condition is translated.
        val trueBranch = translate(expr.trueBranch)
        val falseBranch = translate(expr.falseBranch)
        
        when (val condition = expr.condition) {
          is RmlCondition.RelationCondition -> {
            val conditionRelExpr = translate(condition.expr)
            RelExprIf(conditionRelExpr, trueBranch, falseBranch, context)
          }
          is RmlCondition.BooleanCondition -> {
            // A boolean condition goes to the shared boolean translator, while the result is still
            // an ordinary RelExprIf.
            val conditionExpr = boolExprTranslator.translate(condition.expr)
            RelExprIf(conditionExpr, trueBranch, falseBranch, context)
          }
        }
      }
      is RmlOrderExpr -> {
        val attr = expr.attr
        if (attr is AttributeVar) {
          val varName = attr.name
          manager.useDomain(varName)
          // Starting relations are only checked for registration, and their domains are not
          // compared with the ordered variable.
          for (startingFromRelation in expr.startingFromRelation) {
            if (manager.getRelation(startingFromRelation) == null) {
              throw RmlParseException("Relation $startingFromRelation is not registered in input/output/temp block")
            }
          }
          RelExprOrder(translate(expr.expression), varName, expr.startingFromRelation, expr.max, context)
        }
        else throw RmlParseException("Attribute variable is expected")
      }
      is RmlDisableSemiNaiveExpr -> {
        val oldDisableSemiNaive = context.isDisableSemiNaive
        // Forces the flag on for the whole subtree, so nested translations and constructed nodes
        // see it, then restores the previous value so that sibling expressions are unaffected.
        context.isDisableSemiNaive = true
        val result = translate(expr.expr)
        context.isDisableSemiNaive = oldDisableSemiNaive
        result
      }
    }
  }
}
