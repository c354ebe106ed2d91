/*
 * Rewrites a function declaration into static single assignment form: each variable assigned more
 * than once is split into numbered versions, one per definition, and join statements merge
 * versions where control flow meets. SSATransformer first sorts usages into per-block read and
 * write tables. It then computes liveness, places pruned phi blocks from the dominance frontier,
 * and walks the control flow graph forward from every write to link it to the reads it reaches.
 * transform numbers each definition, maps every read to its definition's new ID, and clones the
 * function through an IrCloner that drops old declarations, inserts fresh ones and prepends join
 * statements.
 */
package com.intellij.rml.dfa.impl.transform

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.utils.VarUsage
import com.intellij.rml.dfa.impl.utils.findVarUsages
import com.intellij.rml.dfa.impl.utils.getVarsAssignedToOnce
import com.intellij.rml.dfa.impl.utils.graph.dominanceFrontier
import com.intellij.rml.dfa.impl.utils.graph.inverted
import com.intellij.rml.dfa.ir.irEmptyLocation
import com.intellij.rml.dfa.ir.ast.IrAssignmentLikeStmt
import com.intellij.rml.dfa.ir.ast.IrCloner
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrJoinStatement
import com.intellij.rml.dfa.ir.ast.IrLocalVarDeclarationStmt
import com.intellij.rml.dfa.ir.ast.IrParameterDecl
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.ir.ast.VarIDContext
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.utils.RMLOptions
import com.intellij.rml.dfa.utils.graph.Graph

class StaticSingleAssignmentStage : IrTransformStage {
	override val name: String = "Static Single Assignment form"
	
	override fun transform(decl: IrTopLevelDecl, options: RMLOptions): IrTopLevelDecl {
		// Only function declarations are rewritten; any other top-level declaration is returned as
		// it is.
		if (decl !is IrFunctionDecl) return decl
		
		val vars = findVarUsages(decl, lValuesAreWrites = true)
		val writtenOnce = getVarsAssignedToOnce(decl, vars).keys
		
		// variables assigned only once keep their names; the others are renamed,
		//   ignoring their usages in declaration statements
		val needsReplacement = vars
			.filter { it.key !in writtenOnce }
			.map { (varID, usages) -> varID to usages.filter { it.context.stmt !is IrLocalVarDeclarationStmt } }
			.toMap()
		
		// Only the variables written more than once reach the transformer, so phi placement and
		// renaming ignore all others.
		val (defUseChains, phiStatements, incomingVars) = SSATransformer(
			decl,
			needsReplacement
		).findDefUseChains()
		
		val newIDs = mutableMapOf<VarIDContext, IrVarID>()
		// Counts definitions per original ID, so versions start at zero in the order chain keys
		// are visited: with two writes to x, the first context seen gets x_0 and the next x_1,
		// built from the ID's string form.
		val redeclarations = mutableMapOf<IrVarID, Int>()
		defUseChains.forEach { (variable, reads) ->
			val stmt = variable.stmt
			val varID = (stmt as? IrAssignmentLikeStmt)?.result
				?: (variable.decl as? IrParameterDecl)?.name
				?: return@forEach
			val version = redeclarations[varID] ?: 0
			redeclarations[varID] = version + 1
			val newID = IrVarID(Attribute("${varID}_$version"))
			newIDs[variable] = newID
			// If a read appears in several chains, the last chain visited decides its version.
			reads.forEach { newIDs[it.context] = newID }
		}
		
		return decl.clone(object : IrCloner {
			// 1. replace var IDs
			// 2. transform !writtenOnce
			override fun cloneBlock(block: IrCFGBlock): IrCFGBlock {
				// Each assignment to a replaced variable gets its own declaration just before it,
				// mapped to the assignment's version so both name the same new variable; the
				// lookup relies on every write having a chain entry.
				fun nonDeclAssignment(stmt: IrStatement): List<IrStatement> {
					// replace assignment with declaration & assignment
					if (stmt is IrAssignmentLikeStmt && stmt.result in needsReplacement) {
						val result = stmt.result!!
						val newStatement = IrLocalVarDeclarationStmt(result, false, irEmptyLocation)
						newIDs[VarIDContext(newStatement, 0)] = newIDs[VarIDContext(stmt, 0)]!!
						return listOf(newStatement, stmt)
					} else {
						return listOf(stmt) // else just return the statement
					}
				}
				
				// Old declarations of replaced variables are dropped, since each version is
				// declared at its own definition instead.
				var instructions: List<IrStatement> = block.instructions
					.filter { statement ->
						!(statement is IrLocalVarDeclarationStmt &&
							statement.name in needsReplacement)
					} // remove useless declarations
					.flatMap(::nonDeclAssignment)
				// For each variable with a phi here, a declaration of the phi version and a join
				// over the versions flowing in are placed before the block's own instructions, so
				// reads in the block see the merged value.
				incomingVars[block]?.let { phiNeeded ->
					val joinStmts = mutableListOf<IrStatement>()
					phiNeeded.forEach { (varID, variables) ->
						val declStatement = phiStatements[block]!![varID]!!
						val newVariable = newIDs[VarIDContext(declStatement, 0)]!!
						
						joinStmts += IrLocalVarDeclarationStmt(newVariable, false, irEmptyLocation)
						joinStmts += IrJoinStatement(
							newVariable,
							variables.map { IrVarRefExpr(newIDs[it]!!, irEmptyLocation) },
							irEmptyLocation,
						)
					}
					instructions = joinStmts + instructions
				}
				
				// Inserted statements are cloned too, so cloneVarID renames the IDs in the new
				// declarations.
				return IrCFGBlock.create(instructions.map(::cloneStatement))
			}
			
			override fun cloneVarID(varID: IrVarID, context: VarIDContext): IrVarID {
				// Contexts without an entry, such as usages of variables written once, keep their
				// ID.
				return newIDs[context] ?: varID
			}
		})
	}
	
	/**
	 * Takes a graph -> reads & writes and finds defuse chains,
	 * i.e. groups reads to writes
	 */
	private class SSATransformer(
		val function: IrFunctionDecl,
		val varUsages: Map<IrVarID, List<VarUsage>>
	) {
		/**
		 * graph maps a block to its successors; traverseDefUse follows it forward and traverseLive
		 * walks its inversion backward.
		 */
		private val graph = function.body.toControlFlowGraph().graph
		/**
		 * Per block and variable, the read and write usages, filled once in init and searched by
		 * index within the block.
		 */
		private val reads = mutableMapOf<IrCFGBlock, MutableMap<IrVarID, MutableList<VarUsage>>>()
		private val writes = mutableMapOf<IrCFGBlock, MutableMap<IrVarID, MutableList<VarUsage>>>()
		
		init {
			varUsages.forEach { (varID, uses) ->
				uses.forEach { use ->
					(if (use.isWrite) writes else reads)
						.getOrPut(use.block) { mutableMapOf() }
						.getOrPut(varID) { mutableListOf() }
						.also { it.add(use) }
				}
			}
		}
		
		/**
		 * Backward liveness from every read: a block in the result reads the variable before
		 * writing it, or passes it through without a write.
		 */
		private fun findLiveVariables(): Map<IrCFGBlock, Set<IrVarID>> {
			val inverted = graph.inverted()
			val live = mutableMapOf<IrCFGBlock, MutableSet<IrVarID>>()
			varUsages.forEach { (varID, usages) ->
				usages.filter { !it.isWrite }.forEach { usage ->
					traverseLive(live, inverted, varID, usage.block, usage.indexInBlock)
				}
			}
			return live
		}
		
		/**
		 * Links every write to the reads it reaches and collects the phi statements
		 * together with the writes flowing into them
		 */
		fun findDefUseChains(): DUChains {
			val outputVars = mutableMapOf<VarIDContext, MutableSet<VarUsage>>()
			val phiStatements = mutableMapOf<IrCFGBlock, MutableMap<IrVarID, IrJoinStatement>>()
			val incomingVars = mutableMapOf<IrCFGBlock, MutableMap<IrVarID, MutableSet<VarIDContext>>>()
			val dominanceFrontier = function.dominanceFrontier()
			val liveVariables = findLiveVariables()
			
			varUsages.forEach { (varID, usages) ->
				val writesToVar = usages.filter { it.isWrite }
				// Pruned placement: only blocks in the iterated dominance frontier of the write
				// blocks where the variable is live get a phi.
				val phiNodes = findPhiNodes(
					varID,
					writesToVar.map { it.block },
					dominanceFrontier,
					liveVariables,
				)
				
				// Each walk starts just after its write, so a read in the same statement (x = x +
				// 1) belongs to the previous definition, whose range includes the next write's
				// index.
				writesToVar.forEach { usage ->
					traverseDefUse(
						incomingVars,
						outputVars,
						varID,
						usage.context,
						usage.block,
						usage.indexInBlock + 1,
						mutableSetOf(),
						phiNodes,
					)
				}
				
				for (phiNode in phiNodes) {
					// each phi node gets a join statement (v_phi = join(v_0, v_1, ...))
					val declarationStatement = IrJoinStatement(IrVarID(varID.attr), emptyList(), irEmptyLocation)
					phiStatements
						.getOrPut(phiNode) { mutableMapOf() }[varID] = declarationStatement
					// The phi is itself a definition; dropping it from the phi set keeps the walk
					// from recording it as its own input when it starts in its own block.
					traverseDefUse(
						incomingVars,
						outputVars,
						varID,
						VarIDContext(declarationStatement, 0),
						phiNode,
						0,
						mutableSetOf(),
						phiNodes - phiNode,
					)
				}
			}
			return DUChains(outputVars, phiStatements, incomingVars)
		}
		
		private fun findPhiNodes(
			varID: IrVarID,
			writeNodes: List<IrCFGBlock>,
			dominanceFrontier: Map<IrCFGBlock, Set<IrCFGBlock>>,
			liveVariables: Map<IrCFGBlock, Set<IrVarID>>,
		): Set<IrCFGBlock> {
			var phiNodes = computeFrontier(
				dominanceFrontier,
				liveVariables,
				varID,
				writeNodes.toSet()
			)
			// Repeats until a fixed point; a larger node set gives a frontier at least as large,
			// so the set only grows and stops within the number of blocks.
			while (true) {
				val newPhiNodes = computeFrontier(
					dominanceFrontier,
					liveVariables,
					varID,
					phiNodes + writeNodes,
				)
				if (newPhiNodes == phiNodes) {
					break
				} else {
					phiNodes = newPhiNodes
				}
			}
			return phiNodes
		}
		
		private fun traverseLive(
			live: MutableMap<IrCFGBlock, MutableSet<IrVarID>>,
			graph: Graph<IrCFGBlock>,
			varID: IrVarID,
			block: IrCFGBlock,
			indexInBlock: Int,
		) {
			// Already-live blocks stop the walk, which also ends cycles; a write before the
			// reached position kills the value.
			if (live[block]?.contains(varID) == true) return
			if (writes[block]?.get(varID)?.any { it.indexInBlock < indexInBlock } == true) {
				return
			}
			live.getOrPut(block) { mutableSetOf() }.add(varID)
			// Predecessors are entered at their end, so any write inside them stops the walk
			// there.
			graph[block].forEach { pred ->
				traverseLive(live, graph, varID, pred, pred.instructions.size)
			}
		}
		
		/**
		 * @param [index] is used to determine the next write in case the first block is a write
		 */
		private fun traverseDefUse(
			phiOutput: MutableMap<IrCFGBlock, MutableMap<IrVarID, MutableSet<VarIDContext>>>,
			output: MutableMap<VarIDContext, MutableSet<VarUsage>>,
			varID: IrVarID,
			write: VarIDContext,
			block: IrCFGBlock,
			index: Int,
			visited: MutableSet<IrCFGBlock>,
			phi: Set<IrCFGBlock>,
		) {
			// Index 0 means the block was entered through an edge; visited is shared by one
			// definition's walk, so each block is entered at most once per definition.
			if (index == 0) {
				if (block in visited) {
					return // we have already been here
				}
				visited += block
				if (block in phi) {
					// the write flows into the phi node of this block,
					//   so it is recorded there instead of in 'output'
					phiOutput
						.getOrPut(block) { mutableMapOf() }
						.getOrPut(varID) { mutableSetOf() }
						.also { it += write }
					return
				}
			}
			
			// The nearest later write ends this definition's reach in the block. Example: a write
			// at index 1 starts with index 2; with another write at 5, reads at 2 to 5 are added
			// and the walk stops; with none, all reads from 2 on are added and successors are
			// entered at 0.
			val lastIndex = writes[block]?.get(varID)
				?.map { it.indexInBlock }
				?.filter { it >= index }
				?.minOrNull()
			
			// Runs even when no reads match, so every starting write becomes a chain key.
			output.getOrPut(write) { mutableSetOf() }
				.addAll(reads[block]?.get(varID)
					?.filter { it.indexInBlock >= index && (lastIndex == null || it.indexInBlock <= lastIndex) }
					?: emptyList())
			
			if (lastIndex == null) {
				graph[block].forEach { traverseDefUse(phiOutput, output, varID, write, it, 0, visited, phi) }
			}
		}
		
		private fun computeFrontier(
			dominanceFrontier: Map<IrCFGBlock, Set<IrCFGBlock>>,
			liveVariables: Map<IrCFGBlock, Set<IrVarID>>,
			varID: IrVarID,
			nodes: Set<IrCFGBlock>,
		): Set<IrCFGBlock> {
			// Keeps only frontier blocks where the variable is live, so no phi is placed where the
			// merged value is never read.
			val output = mutableSetOf<IrCFGBlock>()
			nodes.forEach { frontier ->
				dominanceFrontier[frontier]?.forEach { node ->
					if (liveVariables[node]?.contains(varID) == true) {
						output += node
					}
				}
			}
			return output
		}
		
		/**
		 * chains maps each definition context, phi placeholders included, to its reads;
		 * phiStatements holds one placeholder join per phi block and variable, used by transform
		 * only as a context key.
		 */
		data class DUChains(
			val chains: Map<VarIDContext, Set<VarUsage>>,
			val phiStatements: Map<IrCFGBlock, Map<IrVarID, IrJoinStatement>>,
			val phiIncomingVars: Map<IrCFGBlock, Map<IrVarID, Set<VarIDContext>>>,
		)
	}
}
