package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.ir.ast.IrFieldID

/**
 * What a function does with one tainted input: the outputs reached (each with the path leading to it),
 * the paths to sinks, and how many fields of the input access path the flow consumed (Int.MAX_VALUE
 * when it tried to read a field past the path, so the result may depend on longer paths).
 */
data class Summary(
    val output: Set<Output>,
    val pathToOutput: Map<Output, Path>,
    val pathsToSinks: Set<Path>,
    val accessPathFieldsUsedCnt: Int
) {
    companion object {
        /**
         * The empty summary: nothing is reached and no field is consumed. It is the starting value
         * for plus.
         */
        val bottom: Summary = Summary(emptySet(), emptyMap(), emptySet(), 0)
    }

    /**
     * Union of both; for an output reached by both the shorter path is kept.
     */
    operator fun plus(other: Summary): Summary {
        val paths = pathToOutput.toMutableMap()
        for ((output, path) in other.pathToOutput) {
            // On equal length the path already held is kept, so this side wins ties.
            paths.merge(output, path) { old, new -> if (new.locations.size < old.locations.size) new else old }
        }
        return Summary(
            output + other.output,
            paths,
            (pathsToSinks + other.pathsToSinks).getUniquePaths(),
            maxOf(accessPathFieldsUsedCnt, other.accessPathFieldsUsedCnt)
        )
    }

    /**
     * The summary for the input path extended by field: since the flow never consumed fields past
     * the shorter path, every output just carries the field along.
     */
    fun append(field: IrFieldID): Summary {
        // Only the outputs take the longer path. Sink paths and the consumed count stay as they
        // are, since the flow never read the extra field.
        fun Output.appended() = Output(depVar, accessPath.append(field))
        return Summary(
            output.map { it.appended() }.toSet(),
            pathToOutput.mapKeys { (output, _) -> output.appended() },
            pathsToSinks,
            accessPathFieldsUsedCnt
        )
    }
}
