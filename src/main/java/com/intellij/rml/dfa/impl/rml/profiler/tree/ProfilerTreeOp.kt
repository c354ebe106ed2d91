package com.intellij.rml.dfa.impl.rml.profiler.tree

/**
 * Starts the traversal at the root with no parent or function node, and drops the node id and
 * metadata before calling nodeMaker.
 */
fun <T> IProfileNode.transform(
    nodeMaker: (ProfileData?, ProfileData?, ProfileData?, List<T>) -> T
): T = transform(null, null) { _, data, parentData, functionData, children, _ ->
    nodeMaker.invoke(data, parentData, functionData, children)
}

/**
 * Builds the result bottom-up, so nodeMaker always receives children that are already transformed;
 * each child's function node is inherited unless that child carries domain info.
 */
fun <T> IProfileNode.transform(
    parent: IProfileNode?,
    functionNode: IProfileNode?,
    nodeMaker: (Any, ProfileData, ProfileData?, ProfileData?, List<T>, Set<ProfilerNodeMetadata>) -> T
): T {
    // Children are visited from slowest to fastest; nodes with a null time sort last.
    val newChildren: List<T> = children.sortedByDescending { it.profileData.time }
        .map {
            it.transform(
                this,
                // a child carrying domain info becomes the function node of its subtree
                if (it.profileData.additionalData.any { d -> d.name == domainInfoCaption }) it else functionNode,
                nodeMaker
            )
        }
    return nodeMaker(relativeId, profileData, parent?.profileData, functionNode?.profileData, newChildren, metaInfo)
}

/**
 * Merges two trees by pairing children with equal relativeId and merging each pair recursively; a
 * child present on one side only is reused as it is, and the root keeps left's id and description.
 */
fun join(left: IProfileNode, right: IProfileNode): IProfileNode {
    val childrenLeft = left.children.associateBy { it.relativeId }
    val childrenRight = right.children.associateBy { it.relativeId }
    val newChildren = (childrenLeft.keys + childrenRight.keys).map {
        val l = childrenLeft[it]
        val r = childrenRight[it]
        if (l != null && r != null) {
            join(l, r)
        } else {
            // At least one side is non-null here, because the key came from one of the two maps.
            l ?: r!!
        }
    }
    return ProfileNode(left.relativeId, sum(left.profileData, right.profileData, left.profileData.description)).also { newRoot ->
        newRoot.children.addAll(newChildren)
    }
}

/**
 * A metric stays null only when both sides are null; otherwise a missing side counts as zero, so a
 * time of 5 plus null gives 5.
 */
fun sum(left: ProfileData, right: ProfileData, description: String): ProfileData {
    val lTime = left.time
    val rTime = right.time
    val lOpsCnt = left.bddOpsCnt
    val rOpsCnt = right.bddOpsCnt
    val lMem = left.bddMemByte
    val rMem = right.bddMemByte
    val lInvokations = left.invocations
    val rInvokations = right.invocations

    val time = if (lTime != null || rTime != null) ((lTime ?: 0L) + (rTime ?: 0L)) else null
    val bddOpsCnt = if (lOpsCnt != null || rOpsCnt != null) ((lOpsCnt ?: 0L) + (rOpsCnt ?: 0L)) else null
    val bddMemByte = if (lMem != null || rMem != null) ((lMem ?: 0L) + (rMem ?: 0L)) else null
    val invocations = if (lInvokations != null || rInvokations != null) ((lInvokations ?: 0) + (rInvokations ?: 0)) else null
    val result = ProfileData(description, time, bddOpsCnt, bddMemByte, invocations)
    // Additional data survives only when both sides hold equal lists; otherwise the result has
    // none.
    if (left.additionalData == right.additionalData) {
        result.additionalData.addAll(left.additionalData)
    }
    return result
}


/**
 * reduce throws on an empty collection, so callers must pass at least one node.
 */
fun join(nodes: Collection<IProfileNode>): IProfileNode = nodes.reduce { l, r -> join(l, r) }

fun joinNodesWithMeta(node: IProfileNode, nodeMetadata: ProfilerNodeMetadata): IProfileNode =
    node.transform(null, null) { id, data, _, _, children, metadata ->
        val newChildren = if (metadata.contains(nodeMetadata) && children.isNotEmpty()) {
            val joinedLhaNode = join(children)
            joinedLhaNode.profileData.description = getMetadataPrettyName(nodeMetadata, children.size)
            listOf(joinedLhaNode)
        } else children
        ProfileNode(id, data.copy(), metadata).also {
            it.children.addAll(newChildren)
        }
    }

/**
 * Depth-first search in child order that returns the first node whose relativeId matches, or null
 * if none does.
 */
fun IProfileNode.findSubTree(id: String): IProfileNode? {
    if (relativeId == id) return this
    for (child in children) {
        val node = child.findSubTree(id)
        if (node != null) return node
    }
    return null
}

fun getMetadataPrettyName(metadata: ProfilerNodeMetadata, count: Int) = when (metadata) {
    ProfilerNodeMetadata.FUNCTION_SET -> "functions aggregation result (count=${count})"
}
