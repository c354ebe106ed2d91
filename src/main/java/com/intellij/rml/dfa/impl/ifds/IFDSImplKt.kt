package com.intellij.rml.dfa.impl.ifds

// Groups paths by their starting location and keeps at most the 10 shortest paths of each group
internal fun Set<Path>.getUniquePaths(): Set<Path> = groupBy { it.locations.first() }.values
    .flatMap { list -> list.sortedBy { it.locations.size }.take(10) }
    .toSet()
