/*
 * Tests how RmlRelationExpressionTranslator turns DSL relation expressions into RelExpr nodes.
 * Binary operators and quantifiers become numeric codes. Atom arguments are checked against the
 * relation signatures held by the VariablesManager, which also records the type each variable
 * takes on. The kind of right-hand argument decides which node a comparison becomes. Every mistake
 * ends the translation with an RmlParseException whose message the tests compare exactly. The
 * translator shares its Context and manager with the test, so the tests read variable types and
 * the semi-naive flag back from them after translate returns.
 */
package com.intellij.rml.dfa.impl.rml.dsl.translator

import com.intellij.rml.dfa.RmlParseException
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.rml.ast.*
import com.intellij.rml.dfa.impl.scripts.VariablesManager
import com.intellij.rml.dfa.rml.dsl.ast.*
import com.intellij.rml.dfa.rml.dsl.ast.RmlBinaryExpr.RelationBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlQuantifyExpr.Quantifier
import com.intellij.rml.dfa.rml.dsl.ast.RmlQuantifyExpr.QuantifierType
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr.ComparisonOp
import com.intellij.rml.dfa.rml.dsl.lang.*
import org.junit.jupiter.api.Test
import kotlin.test.*

class RmlRelationExpressionTranslatorTest {
  // Two domain types, A and B. B appears only in L's second position, so that a type mismatch can
  // be provoked there.
  private val types = DomainTypeManager(listOf(DomainTypeManager.Spec("A"), DomainTypeManager.Spec("B")))
  private val a = types.getDomainType("A")
  private val b = types.getDomainType("B")
  private val context = Context()
  // Signatures the translator checks atoms against: E is binary over (A, A) and L is four-ary over
  // (A, B, A, A).
  private val manager = VariablesManager(types, mapOf("E" to listOf(a, a), "L" to listOf(a, b, a, a)))
  private val translator = RmlRelationExpressionTranslator(context, manager)

  private fun v(name: String) = AttributeVar(name)
  private fun atom(rel: String, vararg args: ArgumentValue) = RmlAtomicExpr(rel, args.toList())
  // Defaults describe a plain equality: EQ, not negated, with no relOp argument.
  private fun cmp(left: String, right: ArgumentValue, op: ComparisonOp = ComparisonOp.EQ, negation: Boolean = false, relOp: ArgumentValue? = null) =
    RmlVariableComparisonExpr(v(left), right, op, negation, relOp)

  @Test
  fun `expression translates to nodes with codes and typed variables`() {
    // y is typed before translation, so the comparison x < y finds a type for both sides; x gets
    // its type only from the E atom.
    manager.addDomain("y", a)
    val expr = RmlBinaryExpr(
      RelationBinOp.OR,
      RmlQuantifyExpr(QuantifierType.EXIST, listOf(Quantifier("z", "A")), RmlBinaryExpr(
        RelationBinOp.AND, atom("E", v("x"), v("z")),
        RmlDisableSemiNaiveExpr(RmlUnaryExpr(RmlUnaryExpr.RelationUnaryOp.NOT, atom("L", v("z"), ConstValue("c"), Underscore, RegexpValue("r.*")))))),
      RmlIfExpr(RmlCondition.BooleanCondition(RmlBooleanExpression.Flag("F")),
                cmp("x", v("y"), ComparisonOp.LESS, negation = true), cmp("x", RegexpValue("a.*"))))

    val root = assertIs<RelExprBinary>(translator.translate(expr))
    assertEquals(0, root.operation)
    val quantify = assertIs<RelExprQuantify>(root.left)
    // EXIST is quantifier code 0, and the quantified name is resolved to the domain type A.
    assertEquals(listOf<Any>(0, "z", a), listOf(quantify.quantifier, quantify.variable, quantify.domainType))
    val and = assertIs<RelExprBinary>(quantify.body)
    assertEquals(1, and.operation)
    assertEquals(listOf("x", "z"), assertIs<RelExprVar>(and.left).arguments.toList())
    val not = assertIs<RelExprUnary>(and.right)
    // The disable-semi-naive wrapper produces no node of its own; it only marks the NOT node it
    // wraps, and neither the root nor the shared context picks the mark up.
    assertTrue(not.isDisableSemiNaive && !root.isDisableSemiNaive && !context.isDisableSemiNaive)
    val l = assertIs<RelExprVar>(not.body)
    // Each argument is kept as text: the variable name, the constant, "_" for the underscore, and
    // the regexp source.
    assertEquals(listOf("z", "c", "_", "r.*"), l.arguments.toList())
    // The flags give each position's argument kind in the same order: variable 0, constant 1,
    // underscore 2, regexp 3.
    assertEquals(listOf(0, 1, 2, 3), l.flags.toList())

    val ifExpr = assertIs<RelExprIf>(root.right)
    // A boolean flag condition becomes a predefined-predicate node named after the flag.
    assertEquals("F", assertIs<RelExprPredefinedPredicate>(ifExpr.condition).predicate)
    val less = assertIs<RelExprComparison>(ifExpr.trueBranch)
    assertEquals(listOf<Any?>("x", "y", RelExprComparison.BinOp.LESS, true, a, a), listOf(less.left, less.right, less.op, less.negation, less.leftType, less.rightType))
    val regexp = assertIs<RelExprAttributeRegexp>(ifExpr.falseBranch)
    // A comparison against a regexp becomes a regexp-match node; matches is true because the
    // comparison is not negated.
    assertEquals(listOf<Any>("x", "a.*", true), listOf(regexp.variable, regexp.regexp, regexp.matches))
    // x took its type from E; z's scope ended with its quantifier
    assertEquals(a, manager.getDomain("x"))
    assertFalse(manager.containsDomain("z"))
  }

  @Test
  fun `other comparisons, order, equivalence, predicates and relation conditions`() {
    // The custom function belongs to relation E and concatenates the first attribute of every
    // tuple it receives.
    val function = cmp("x", CustomFunction("E") { tuples -> tuples.joinToString("") { it.first() } })
    val expr = RmlBinaryExpr(RelationBinOp.IMPLICATE,
      RmlOrderExpr(v("x"), RmlVariableEquivalenceExpr(v("y"), atom("E", v("x"), v("y"))), listOf("E"), 5),
      RmlIfExpr(RmlCondition.RelationCondition(RmlPredefinedPredicateExpr("eq", listOf(v("x"), v("y")))),
                RmlBoolToRelationExpr(RmlBooleanExpression.Flag("F")), function))
    val root = assertIs<RelExprBinary>(translator.translate(expr))
    assertEquals(2, root.operation)
    val order = assertIs<RelExprOrder>(root.left)
    assertEquals(listOf<Any>("x", listOf("E"), 5), listOf(order.variable, order.startingFromRelations, order.max))
    assertEquals("y", assertIs<RelExprVarEquivalence>(order.expr).variable)
    val ifExpr = assertIs<RelExprIf>(root.right)
    // A relation condition built from the predefined predicate eq keeps its variable arguments in
    // order.
    assertEquals(listOf("x", "y"), assertIs<RelExprPredefinedPredicate>(ifExpr.condition).arguments.toList())
    assertEquals("F", assertIs<RelExprPredefinedPredicate>(ifExpr.trueBranch).predicate)
    val byFunction = assertIs<RelExprSingleAttribute>(ifExpr.falseBranch)
    assertEquals("E", byFunction.relName)
    // compute gets one list per tuple, so [[p], [q]] concatenates to "pq".
    assertEquals(Attribute("pq"), byFunction.function!!.compute(listOf(listOf(Attribute("p")), listOf(Attribute("q")))))

    // A comparison with a constant becomes a single-attribute node that holds the value and no
    // function, and keeps the operator and negation.
    val const = assertIs<RelExprSingleAttribute>(translator.translate(cmp("x", ConstValue("c"), ComparisonOp.GREATER_EQ, negation = true)))
    assertEquals(listOf<Any?>("c", null, RelExprComparison.BinOp.GREATER_EQ, true), listOf(const.value, const.function, const.op, const.negation))
    val iteration = assertIs<RelExprSingleAttribute>(translator.translate(cmp("x", CurRMLIteration, ComparisonOp.LESS)))
    // A comparison with the current iteration uses the relation name "$curIteration" and carries
    // no function.
    assertEquals(listOf<Any?>("\$curIteration", null), listOf(iteration.relName, iteration.function))
    val withRelOp = assertIs<RelExprComparison>(translator.translate(cmp("x", v("y"), relOp = v("x"))))
    // A relOp given as a variable keeps its name and takes its type from the manager; x has type A
    // from the E atom at the start of this test.
    assertEquals(listOf<Any?>("x", a), listOf(withRelOp.relOp, withRelOp.relOpType))
    // A relOp given as a constant is dropped, leaving relOp null.
    assertNull(assertIs<RelExprComparison>(translator.translate(cmp("x", v("y"), relOp = ConstValue("x")))).relOp)
  }

  @Test
  fun `mistakes end the translation with their message`() {
    // Each case gets a fresh Context and VariablesManager, so types inferred in one case cannot
    // make a later case pass or fail.
    fun fails(message: String, expr: RmlRelationExpression) =
      assertEquals(message, assertFailsWith<RmlParseException> { RmlRelationExpressionTranslator(Context(), VariablesManager(types, mapOf("E" to listOf(a, a), "L" to listOf(a, b, a, a)))).translate(expr) }.message)
    // Wraps the body in a FORALL quantification over the given quantifiers.
    fun exists(body: RmlRelationExpression, vararg q: Quantifier) = RmlQuantifyExpr(QuantifierType.FORALL, q.toList(), body)

    // Q is absent from the manager's relation map.
    fails("Relation Q is not registered in input/output/temp block", atom("Q", v("x")))
    // E types y as A, so y in L's first slot fits, but x, also typed A by E, sits in L's second
    // slot, which expects B.
    fails("Actual type of x is A, but expected B in L", RmlBinaryExpr(RelationBinOp.AND, atom("E", v("x"), v("y")), atom("L", v("y"), v("x"))))
    // Every quantified name has to occur in the body.
    fails("Variable z of quantify expression is not used in expression E(x, y)", exists(atom("E", v("x"), v("y")), Quantifier("z", "A")))
    // The inner quantifier reuses z while the outer z is still in scope.
    fails("Redefinition of variable z in quantify expression", exists(exists(atom("E", v("z"), v("z")), Quantifier("z", "A")), Quantifier("z", "A")))
    fails("Domain type C doesn't exist", exists(atom("E", v("z"), v("z")), Quantifier("z", "C")))
    // A regexp may only be compared with EQ; LESS is rejected.
    fails("Only \"equals\" is supported in regexp comparison operator", cmp("x", RegexpValue("a"), ComparisonOp.LESS))
    fails("Usage of custom function in relational expression is not allowed", atom("E", v("x"), CustomFunction("E") { "" }))
    // The current-iteration value is rejected as an atom argument with the same message as a
    // custom function.
    fails("Usage of custom function in relational expression is not allowed", atom("E", v("x"), CurRMLIteration))
    // Neither side of x == y has a type in the fresh manager, so the equality cannot be typed.
    fails("Unknown domain type in equality expression x == y", cmp("x", v("y")))
    fails("Usage of any() expression in equality comparison is not allowed", cmp("x", Underscore))
    // A predefined predicate accepts only variables; the constant "c" is rejected.
    fails("Constant relation eq(x, \"c\") have to take only variable arguments", RmlPredefinedPredicateExpr("eq", listOf(v("x"), ConstValue("c"))))
  }
}
