/*
 * Checks how IrCfgRegionBuilderImpl assembles a control-flow graph. The declaration and assignment
 * added before a boolean-expression graph land in the start block, the graph's own blocks follow,
 * and the return added afterwards goes into an exit block that both the true and false ends lead
 * to. The test also checks block order, the edges and the start and exit nodes of
 * toControlFlowGraph, and that an empty builder yields one block serving as both start and exit.
 */
package com.intellij.rml.dfa.impl.ir.cfg

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.ir.ast.IrConstantExpr
import com.intellij.rml.dfa.ir.ast.IrLocalVarDeclarationStmt
import com.intellij.rml.dfa.ir.ast.IrObjectID
import com.intellij.rml.dfa.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.ir.cfg.IrBoolExprGraph
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.irEmptyLocation
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

class IrCfgRegionBuilderImplTest {
  @Test
  fun `statements and a condition subgraph form one region`() {
    val loc = irEmptyLocation
    val (x, y) = listOf("x", "y").map { IrVarID(Attribute(it)) }
    val one = IrConstantExpr(IrObjectID(Attribute("1")), loc)
    val builder = IrCfgRegionBuilderImpl()
    builder.addLocalVarDeclarationStmt(x, false, loc)
    builder.addAssignmentStmt(x, one, loc)
    val enter = IrCFGBlock.create(emptyList())
    val yes = IrCFGBlock.create(listOf(IrAssignmentStmt(y, IrVarRefExpr(x, loc), loc)))
    val no = IrCFGBlock.create(emptyList())
    val condition = IrComparisonCondition(IrVarRefExpr(x, loc), one, IrComparisonCondition.Kind.Equal, loc)
    // The subgraph's enter block jumps on x == 1 to yes, which assigns y, or to no; yes and no are
    // its true and false exits.
    builder.addBoolExprGraph(IrBoolExprGraph(setOf(enter, yes, no), mapOf(enter to IrConditionalJump(condition, yes, no)), enter, yes, no))
    builder.addReturnStmt(IrVarRefExpr(y, loc), loc)
    val cfg = builder.build()

    val start = cfg.startBlock
    val exit = cfg.exitBlock
    assertEquals(listOf(IrLocalVarDeclarationStmt::class, IrAssignmentStmt::class), start.instructions.map { it::class })
    assertIs<IrReturnStmt>(exit.instructions.single())
    // Blocks come out as start, the subgraph's blocks in the order given, then exit.
    assertEquals(listOf(start, enter, yes, no, exit), cfg.blocks.toList())
    val graph = cfg.toControlFlowGraph()
    assertEquals(setOf(start to enter, enter to yes, enter to no, yes to exit, no to exit), graph.graph.edges)
    assertSame(start, graph.startNode)
    assertSame(exit, graph.exitNode)

    val empty = IrCfgRegionBuilderImpl().build()
    assertEquals(listOf(empty.startBlock), empty.blocks.toList())
    assertSame(empty.startBlock, empty.exitBlock)
  }
}
