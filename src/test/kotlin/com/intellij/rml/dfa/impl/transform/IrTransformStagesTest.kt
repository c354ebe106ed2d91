/*
 * Tests three IR transform stages, each run alone through
 * IrProjectFactoryImpl.performTransformations. Static single assignment renames variables assigned
 * more than once and inserts join statements where definitions meet. Another stage replaces a
 * local assigned one constant exactly once with that constant in comparisons between two
 * variables. A third folds a temporary copy into its target. The helpers build a single function
 * from a list of blocks plus a jump map. show renders statements, conditions and expressions as
 * text, so a whole body can be compared as lists of strings.
 */
package com.intellij.rml.dfa.impl.transform

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.ir.IrProjectFactoryImpl
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.ir.ast.*
import com.intellij.rml.dfa.ir.ast.IrComparisonCondition.Kind
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.cfg.IrJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump
import com.intellij.rml.dfa.utils.RMLOptions
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class IrTransformStagesTest {
  private var offset = 0
  private fun loc() = IrLocation("f.x", offset, ++offset)
  private fun v(name: String) = IrVarID(Attribute(name))
  private fun ref(name: String) = IrVarRefExpr(v(name), loc())
  private fun const(value: String) = IrConstantExpr(IrObjectID(Attribute(value)), loc())
  private fun declare(name: String, temp: Boolean = false) = IrLocalVarDeclarationStmt(v(name), temp, loc())
  private fun assign(name: String, value: IrExpr) = IrAssignmentStmt(v(name), value, loc())
  private fun cmp(left: IrExpr, kind: Kind, right: IrExpr) = IrComparisonCondition(left, right, kind, loc())
  private fun require(left: IrExpr, kind: Kind, right: IrExpr) = IrRequirementStmt(cmp(left, kind, right), loc())

  /** Blocks in order, the first the start and the last the exit; [jumps] gets the blocks. */
  private fun function(params: List<String>, vararg blocks: List<IrStatement>, jumps: (List<IrCFGBlock>) -> Map<IrCFGBlock, IrJump>): IrFunctionDecl {
    val cfgBlocks = blocks.map { IrCFGBlock.create(it) }
    val cfg = IrCfg(cfgBlocks.toSet(), jumps(cfgBlocks), cfgBlocks.first(), cfgBlocks.last())
    return IrFunctionDecl(IrFunctionID(Attribute("f")), params.map { IrParameterDecl(v(it), null, loc()) }, null, cfg, false)
  }

  /**
   * Wraps the function in a one-declaration project, runs the one stage and takes back the single
   * resulting function.
   */
  private fun run(stage: IrTransformStage, function: IrFunctionDecl, options: RMLOptions = RMLOptions()) =
    IrProjectFactoryImpl().performTransformations(IrProject(listOf(function)), listOf(stage), options).declarations.single() as IrFunctionDecl

  /**
   * Constants get a # prefix so they cannot be confused with variable names.
   */
  private fun show(e: IrExpr) = if (e is IrConstantExpr) "#${e.const}" else (e as IrVarRefExpr).variable.toString()
  private fun show(c: IrCondition) = (c as IrComparisonCondition).let { "${show(it.left)} ${it.kind} ${show(it.right)}" }
  /**
   * Any other statement kind throws, so an unexpected statement in the output fails the test.
   */
  private fun show(s: IrStatement): String = when (s) {
    is IrLocalVarDeclarationStmt -> "declare ${s.name}"
    is IrAssignmentStmt -> "${s.result} = ${show(s.value)}"
    is IrJoinStatement -> "${s.result} = join(${s.exprs.joinToString { show(it) }})"
    is IrRequirementStmt -> "require ${show(s.condition)}"
    is IrReturnStmt -> "return ${show(s.value)}"
    else -> error(s)
  }
  private fun blocks(f: IrFunctionDecl) = f.body.blocks.map { b -> b.instructions.map(::show) }
  /**
   * Finds the block by position in the body's block set and expects its jump to be conditional.
   */
  private fun jumpCondition(f: IrFunctionDecl, block: Int) = show((f.body.jumps.getValue(f.body.blocks.elementAt(block)) as IrConditionalJump).condition)

  @Test
  fun `ssa numbers a variable assigned in both arms and joins it at the merge`() {
    val f = function(
      listOf("c"),
      listOf(declare("x")), listOf(assign("x", const("1"))), listOf(assign("x", const("2"))),
      listOf(declare("y"), assign("y", ref("x")), IrReturnStmt(ref("y"), loc())),
    ) { (b0, b1, b2, b3) ->
      mapOf(b0 to IrConditionalJump(cmp(ref("c"), Kind.Equal, const("0")), b1, b2), b1 to IrUnconditionalJump(b3), b2 to IrUnconditionalJump(b3))
    }
    val result = run(StaticSingleAssignmentStage(), f)
    // x is assigned in both arms and gets x_0 and x_1, each declared where it is assigned. The
    // original declaration in block 0 disappears. The merge block starts with x_2 = join(x_0,
    // x_1). y is assigned once and keeps its name.
    assertEquals(
      listOf(
        listOf(),
        listOf("declare x_0", "x_0 = #1"),
        listOf("declare x_1", "x_1 = #2"),
        listOf("declare x_2", "x_2 = join(x_0, x_1)", "declare y", "y = x_2", "return y"),
      ),
      blocks(result),
    )
    // c is never assigned, so it keeps its name both in the condition and in the parameter list.
    assertEquals("c Equal #0", jumpCondition(result, 0))
    assertEquals(listOf(v("c")), result.parameters.map { it.name })
  }

  @Test
  fun `ssa joins a loop value only where it is live and counts parameters as definitions`() {
    // p is read at the loop head and rewritten in the body; t is rewritten in the body before its
    // only read, so it is dead at the head and gets no join.
    val f = function(
      listOf("p"),
      listOf(declare("s"), declare("t"), assign("t", const("0"))),
      listOf(assign("s", ref("p"))),
      listOf(assign("t", ref("s")), assign("p", ref("t"))),
      listOf(IrReturnStmt(ref("s"), loc())),
    ) { (b0, b1, b2, b3) ->
      mapOf(b0 to IrUnconditionalJump(b1), b1 to IrConditionalJump(cmp(ref("p"), Kind.Less, ref("s")), b2, b3), b2 to IrUnconditionalJump(b1))
    }
    val result = run(StaticSingleAssignmentStage(), f)
    // The parameter counts as the first definition of p (p_0), the body assignment is p_1, and the
    // loop head joins them into p_2. s is assigned once and keeps its name.
    assertEquals(
      listOf(
        listOf("declare s", "declare t_0", "t_0 = #0"),
        listOf("declare p_2", "p_2 = join(p_0, p_1)", "s = p_2"),
        listOf("declare t_1", "t_1 = s", "declare p_1", "p_1 = t_1"),
        listOf("return s"),
      ),
      blocks(result),
    )
    // The loop condition reads the joined value p_2.
    assertEquals("p_2 Less s", jumpCondition(result, 1))
    assertEquals(listOf(v("p_0")), result.parameters.map { it.name })
  }

  @Test
  fun `constants assigned once to locals replace them in comparisons of two variables`() {
    val f = function(
      listOf("a"),
      listOf(
        declare("k"), assign("k", const("5")), declare("m"), assign("m", const("1")), assign("m", const("2")),
        declare("n"), assign("n", ref("a")),
        require(ref("a"), Kind.Equal, ref("k")), require(ref("k"), Kind.Less, ref("a")), require(ref("k"), Kind.Equal, const("5")),
        require(ref("a"), Kind.Equal, ref("m")), require(ref("a"), Kind.Equal, ref("n")),
      ),
      listOf(IrReturnStmt(ref("a"), loc())),
    ) { (b0, b1) -> mapOf(b0 to IrConditionalJump(cmp(ref("a"), Kind.NotEqual, ref("k")), b1, b1)) }
    val result = run(InlineConstantsInConditionsStage(), f)
    // k holds 5 from its only assignment, so a == k and k < a become comparisons with #5. k == #5
    // already has a constant and is left alone. m is assigned twice and n holds a variable, so
    // both stay. The declarations and assignments themselves remain.
    assertEquals(
      listOf(
        "declare k", "k = #5", "declare m", "m = #1", "m = #2", "declare n", "n = a",
        "require a Equal #5", "require #5 Less a", "require k Equal #5", "require a Equal m", "require a Equal n",
      ),
      blocks(result)[0],
    )
    // Jump conditions are rewritten the same way as requirements.
    assertEquals("a NotEqual #5", jumpCondition(result, 0))
  }

  @Test
  fun `a temporary copied once is assigned straight to the copy's target`() {
    val copy = assign("x", ref("t"))
    val f = function(listOf("a"), listOf(declare("x"), declare("t", temp = true), assign("t", ref("a")), copy, IrReturnStmt(ref("x"), loc()))) { emptyMap() }
    val result = run(InlineVariables1Stage(), f)
    // The temporary t, assigned once from a and read once, disappears with its declaration and
    // assignment, leaving x = a.
    assertEquals(listOf(listOf("declare x", "x = a", "return x")), blocks(result))
    // The surviving assignment keeps the location of the copy x = t, not that of t's assignment.
    assertEquals(copy.location, result.body.startBlock.instructions[1].location)
  }

  @Test
  fun `copies are inlined only for three usages, chains fold, and named locals stay`() {
    fun inline(options: RMLOptions = RMLOptions(), vararg stmts: IrStatement) =
      blocks(run(InlineVariables1Stage(), function(listOf("a"), stmts.toList()) { emptyMap() }, options)).single()
    // read twice: four usages
    assertEquals(
      listOf("declare u", "u = a", "x = u", "y = u"),
      inline(RMLOptions(), declare("u", temp = true), assign("u", ref("a")), assign("x", ref("u")), assign("y", ref("u"))),
    )
    // t1 -> t2 -> x
    assertEquals(
      listOf("x = a"),
      inline(RMLOptions(), declare("t1", true), declare("t2", true), assign("t1", ref("a")), assign("t2", ref("t1")), assign("x", ref("t2"))),
    )
    // w has the same three usages but is not declared temporary, so it stays.
    val named = arrayOf(declare("w"), assign("w", ref("a")), assign("x", ref("w")))
    assertEquals(listOf("declare w", "w = a", "x = w"), inline(RMLOptions(), *named))
  }

  @Test
  fun `a copy stays when an instruction between touches the assigned value's variables`() {
    fun inline(between: IrStatement) = blocks(run(InlineVariables1Stage(), function(
      listOf("a"), listOf(declare("t", temp = true), assign("t", ref("a")), between, assign("x", ref("t"))),
    ) { emptyMap() })).single()
    // Writing a between the copy's assignment and its use would change the value, so t is kept.
    assertEquals(listOf("declare t", "t = a", "a = #1", "x = t"), inline(assign("a", const("1"))))
    // A read of a between them keeps the copy too.
    assertEquals(listOf("declare t", "t = a", "require a Less #1", "x = t"), inline(require(ref("a"), Kind.Less, const("1"))))
    // The statement in between touches only y, so the copy folds and x = a moves down to where x =
    // t stood.
    assertEquals(listOf("y = #1", "x = a"), inline(assign("y", const("1"))))
  }

  @Test
  fun `every stage hands back declarations that are not functions`() {
    val record = IrRecordDecl(IrRecordID(Attribute("R")), emptyList(), emptyList(), emptyMap())
    val global = IrGlobalVarDecl(v("g"), IrPrimitiveType)
    val stages = listOf(StaticSingleAssignmentStage(), InlineConstantsInConditionsStage(), InlineVariables1Stage())
    // Runs all three stages with the default options on a project that has no functions.
    val result = IrProjectFactoryImpl().performTransformations(IrProject(listOf(record, global)), stages)
    // Declarations that are not functions come back as the same instances, in their original
    // order.
    assertSame(record, result.declarations[0])
    assertSame(global, result.declarations[1])
  }
}
