package com.intellij.rml.dfa.impl.rml.profiler.tree

/** A node of a profiler tree: its id among its siblings, its measurements, its children and tags. */
interface IProfileNode {
    val relativeId: Any
    val profileData: ProfileData
    val children: List<IProfileNode>
    val metaInfo: Set<ProfilerNodeMetadata>
}

/**
 * [metaInfo] defaults to no tags.
 */
class ProfileNode(
    override val relativeId: Any,
    override val profileData: ProfileData,
    override val metaInfo: Set<ProfilerNodeMetadata> = emptySet()
) : IProfileNode {
    /**
     * Starts empty and is filled after construction; the interface only exposes it read-only.
     */
    override val children: MutableList<IProfileNode> = mutableListOf()
}
