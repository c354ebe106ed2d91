/*
 * Pairs a prefix to strip from an access path with the prefix to put in its place, as used by
 * AccessPath.apply.
 */
package com.intellij.rml.dfa.impl.ifds

data class AccessPathDelta(val prefixToRemove: AccessPath, val prefixToAdd: AccessPath) {
    companion object {
        val Empty: AccessPathDelta = AccessPathDelta(AccessPath.Empty, AccessPath.Empty)
    }

    override fun toString(): String {
        return "-$prefixToRemove+$prefixToAdd"
    }
}
