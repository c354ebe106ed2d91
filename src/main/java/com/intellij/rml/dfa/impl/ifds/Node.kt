/*
 * Pairs an identifier with an access path; toString omits the path when its size is zero.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.ast.IrIdentifier

data class Node(val id: IrIdentifier, val accessPath: AccessPath) {
    override fun toString(): String {
        val apString = if (accessPath.size > 0) ".$accessPath" else ""
        return "$id$apString"
    }
}
