package com.intellij.rml.dfa.impl.rml.profiler.tree

/** Name of the extra data item that marks a node measuring one function (its domain info). */
const val domainInfoCaption = "Domain info"

/** Measurements of one profiler node; a metric is null when it was not recorded. */
class ProfileData(
    var description: String,
    val time: Long?,
    val bddOpsCnt: Long?,
    val bddMemByte: Long?,
    val invocations: Int?
) {
    val additionalData: MutableList<ProfileAdditionalData> = mutableListOf()

    /**
     * The copy gets its own additionalData list holding the same items, so later additions to
     * either list do not show in the other.
     */
    fun copy(): ProfileData =
        ProfileData(description, time, bddOpsCnt, bddMemByte, invocations).also { it.additionalData.addAll(additionalData) }
}

/** A named extra value attached to a profiler node. */
data class ProfileAdditionalData(val name: String, val value: String)
