/*
 * Records IR locations alongside function IDs; plus joins two paths into a new one.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrFunctionID

data class Path(val locations: List<IrLocation>, val functions: List<IrFunctionID>) {
    /**
     * A path built from locations alone has an empty function list.
     */
    constructor(locations: List<IrLocation>) : this(locations, listOf())

    /**
     * This path's entries come first in both concatenated lists.
     */
    operator fun plus(path: Path): Path = Path(locations + path.locations, functions + path.functions)
}
