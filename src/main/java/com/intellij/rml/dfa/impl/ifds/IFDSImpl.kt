/*
 * Runs the analysis eagerly at construction: the project passes through the static single
 * assignment stage, Summaries is built on the result, and traces are collected from sources once.
 * Later queries only read these traces, reversing each path's locations on output. refiningRate
 * stays 0 until getRefinedFunctions sets it.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ifds.IFDS
import com.intellij.rml.dfa.ifds.IFDSExtension
import com.intellij.rml.dfa.impl.ir.IrProjectFactoryImpl
import com.intellij.rml.dfa.impl.transform.StaticSingleAssignmentStage
import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrFunctionID

open class IFDSImpl(
    val project: IrProject,
    val extension: IFDSExtension,
    mainFilePath: String?,
    filteredLocations: Set<IrLocation?>?,
    environment: IrEnvironment?,
) : IFDS {
    private val transformedProject = IrProjectFactoryImpl()
        .performTransformations(project, listOf(StaticSingleAssignmentStage()))
    /**
     * Null entries are dropped from filteredLocations, while a null set stays null.
     */
    private val summaries = Summaries(transformedProject, extension, filteredLocations?.filterNotNull()?.toSet(), environment)
    private val traces: Set<Path> = summaries.processSources(mainFilePath)
    override var refiningRate = 0

    override fun hasPath(): Boolean {
        return traces.isNotEmpty()
    }

    override fun getPaths(): List<List<IrLocation>> {
        return traces.map { it.locations.reversed() }
    }

    override fun getRefinedFunctions(): Set<IrFunctionID> {
        val allFunctions = transformedProject.declarations.filterIsInstance<IrFunctionDecl>()
        val processedFunctions = traces.flatMap { it.functions }.toSet()
        // Integer percentage, e.g. 3 traced of 8 declared functions gives 37; zero declarations
        // yield 0 instead of dividing by zero.
        refiningRate =
            if (allFunctions.isNotEmpty()) processedFunctions.size * 100 / allFunctions.size else 0
        return processedFunctions
    }
}

// Groups paths by their starting location and keeps at most the 10 shortest paths of each group
internal fun Set<Path>.getUniquePaths(): Set<Path> = groupBy { it.locations.first() }.values
    .flatMap { list -> list.sortedBy { it.locations.size }.take(10) }
    .toSet()
