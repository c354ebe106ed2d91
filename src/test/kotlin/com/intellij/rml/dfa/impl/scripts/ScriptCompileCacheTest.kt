/*
 * Tests ScriptCompileCache. It is a process-wide singleton that builds each specification's
 * RmlProgram and translates its rules into scripts. Scripts are returned for the requested passes
 * only, in the order those passes list their specifications. A second load of the same description
 * reuses the cached scripts without rebuilding. A build that fails with a parse error is cached
 * too and fails again with the same error. Spec counts its buildRmlProgram calls, so the tests can
 * tell a cache hit from a rebuild.
 */
package com.intellij.rml.dfa.impl.scripts

import com.intellij.rml.dfa.AnalysisPass
import com.intellij.rml.dfa.RMLAnalysisDescription
import com.intellij.rml.dfa.RmlParseException
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.rml.ast.RelExprQuantify
import com.intellij.rml.dfa.impl.rml.ast.RelExprVar
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecification
import com.intellij.rml.dfa.rml.dsl.ast.*
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDecl.Kind
import com.intellij.rml.dfa.rml.dsl.lang.AttributeVar
import org.junit.jupiter.api.Test
import kotlin.test.*

class ScriptCompileCacheTest {
  private val types = DomainTypeManager(listOf(DomainTypeManager.Spec("A")))
  private val pass = AnalysisPass("main")

  // The program declares input E over (A, A) and an output relation named after the rule, with one
  // A for each rule variable.
  private class Spec(override val name: String, private val rule: RmlRule) : DfaAnalysisSpecification {
    var builds = 0
    override fun buildRmlProgram(): RmlProgram {
      builds++
      val relations = listOf(RmlRelationDecl("E", Kind.INPUT, listOf("A", "A")), RmlRelationDecl(rule.relationName, Kind.OUTPUT, rule.variables.map { "A" }))
      return RmlProgram(relations, listOf(rule))
    }
  }

  private fun atom(rel: String, vararg args: String) = RmlAtomicExpr(rel, args.map(::AttributeVar))

  @Test
  fun `scripts compile once per description and name`() {
    // P(x, y) holds when some z links x to z and z to y through E.
    val path = Spec("path", RmlRule("P", listOf("x", "y"), RmlQuantifyExpr(RmlQuantifyExpr.QuantifierType.EXIST, listOf(RmlQuantifyExpr.Quantifier("z", "A")),
      RmlBinaryExpr(RmlBinaryExpr.RelationBinOp.AND, atom("E", "x", "z"), atom("E", "z", "y")))))
    val loop = Spec("loop", RmlRule("L", listOf("x"), atom("E", "x", "x")))
    // loop is listed under two passes; only "main" is requested below, so "other" plays no part in
    // the result.
    val description = RMLAnalysisDescription(mapOf(pass to listOf(path, loop), AnalysisPass("other") to listOf(loop)))
    val cache = ScriptCompileCache.getInstance()
    assertSame(cache, ScriptCompileCache.getInstance())

    val scripts = cache.loadScripts(description, listOf(pass), types)
    // Scripts come back in the order pass "main" lists its specifications.
    assertEquals(listOf("path", "loop"), scripts.map { it.name })
    val pathRule = scripts[0].rules.single()
    assertEquals("P", pathRule.relationName)
    assertEquals("z", assertIs<RelExprQuantify>(pathRule.expr).variable)
    assertEquals(listOf("x", "x"), assertIs<RelExprVar>(scripts[1].rules.single().expr).arguments.toList())
    // Relations keep their declaration order: the input E first, then the output.
    assertEquals(listOf(listOf("E", "P"), listOf("E", "L")), scripts.map { s -> s.relations.map { it.name } })

    val again = cache.loadScripts(description, listOf(pass), types)
    // The second load returns the very same script objects.
    scripts.zip(again).forEach { (first, second) -> assertSame(first, second) }
    // Each specification was built once, not once per load.
    assertEquals(listOf(1, 1), listOf(path.builds, loop.builds))
  }

  @Test
  fun `a script with a mistake fails every load with its error`() {
    // Q is not declared in Spec's program, so translating the rule fails.
    val broken = Spec("broken", RmlRule("R", listOf("x"), atom("Q", "x")))
    val description = RMLAnalysisDescription(mapOf(pass to listOf(broken)))
    repeat(2) {
      // The same description is loaded in both rounds, so the second round hits the cache.
      val error = assertFailsWith<RmlParseException> { ScriptCompileCache.getInstance().loadScripts(description, listOf(pass), types) }
      assertEquals("Relation Q is not registered in input/output/temp block", error.message)
    }
    // The failure is cached: both loads report the error, and the program is built only once.
    assertEquals(1, broken.builds)
  }
}
