/*
 * Represents a chain of field accesses as an immutable list of field IDs; prefix and suffix
 * checks, delta application, append and dropLast each build a new path rather than changing this
 * one.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.ast.IrFieldID

data class AccessPath(val fields: List<IrFieldID>) {
    val size: Int = fields.size

    companion object {
        val Empty: AccessPath = AccessPath(emptyList())
    }

    override fun toString(): String {
        return fields.joinToString(".")
    }

    fun startsWith(other: AccessPath): Boolean {
        return if (fields.size >= other.fields.size) {
            (other.fields.indices).all { fields[it] == other.fields[it] }
        } else false
    }

    fun endsWith(other: AccessPath): Boolean {
        return if (fields.size >= other.fields.size) {
            (other.fields.indices).all { fields[fields.size - other.fields.size + it] == other.fields[it] }
        } else false
    }

    /**
     * Swaps prefixToRemove for prefixToAdd, or returns null if this path lacks that prefix; e.g.
     * a.b.c with -a+x.y gives x.y.b.c.
     */
    fun apply(delta: AccessPathDelta): AccessPath? {
        return if (startsWith(delta.prefixToRemove)) {
            AccessPath(delta.prefixToAdd.fields + fields.drop(delta.prefixToRemove.size))
        } else null
    }

    /**
     * On the empty path this returns another empty path.
     */
    fun dropLast(): AccessPath {
        return AccessPath(fields.dropLast(1))
    }

    fun append(field: IrFieldID): AccessPath {
        return AccessPath(fields + field)
    }
}
