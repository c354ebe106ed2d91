package com.intellij.rml.dfa.ifds

import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject

/**
 * Both filters are optional: null for mainFilePath and filteredLocations keeps every trace and
 * every statement.
 */
interface IFDSFactory {
    /**
     * Runs the analysis on project. A non-null mainFilePath keeps only traces touching that file; a
     * non-null filteredLocations keeps only statements at those locations in the data-flow graphs.
     */
    fun createIFDS(
        project: IrProject,
        extension: IFDSExtension,
        mainFilePath: String?,
        environment: IrEnvironment?,
        filteredLocations: Set<IrLocation?>?
    ): IFDS
}
