/*
 * Creates IFDSImpl instances, whose construction already runs the full analysis.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ifds.IFDS
import com.intellij.rml.dfa.ifds.IFDSExtension
import com.intellij.rml.dfa.ifds.IFDSFactory
import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject

class IFDSFactoryImpl : IFDSFactory {
    /**
     * IFDSImpl takes filteredLocations before environment, so the last two arguments are passed
     * swapped relative to this signature.
     */
    override fun createIFDS(
        project: IrProject,
        extension: IFDSExtension,
        mainFilePath: String?,
        environment: IrEnvironment?,
        filteredLocations: Set<IrLocation?>?
    ): IFDS = IFDSImpl(
        project,
        extension,
        mainFilePath,
        filteredLocations,
        environment,
    )
}
