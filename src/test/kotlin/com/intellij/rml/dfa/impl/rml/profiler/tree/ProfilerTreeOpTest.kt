/*
 * Tests the profiler tree operations. transform folds a tree bottom-up and hands each node's
 * children to the callback heaviest first. join merges two trees by relativeId and sums their
 * metrics. joinNodesWithMeta replaces the children of tagged nodes with a single aggregate.
 * findSubTree searches by id in pre-order. The helpers build ProfileData and ProfileNode trees,
 * and render turns a tree into a "description:time(children)" string, so that a whole tree can be
 * compared with one assertion.
 */
package com.intellij.rml.dfa.impl.rml.profiler.tree

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class ProfilerTreeOpTest {
    /**
     * Fields in order: description, time, BDD op count, memory in bytes, invocations; each extra
     * pair is appended as additional data.
     */
    private fun data(desc: String, time: Long?, ops: Long? = null, mem: Long? = null, inv: Int? = null, vararg extra: Pair<String, String>) =
        ProfileData(desc, time, ops, mem, inv).also { d -> extra.forEach { d.additionalData.add(ProfileAdditionalData(it.first, it.second)) } }

    private fun node(id: String, d: ProfileData, vararg kids: IProfileNode, meta: Set<ProfilerNodeMetadata> = emptySet()) =
        ProfileNode(id, d, meta).also { it.children.addAll(kids) }

    /**
     * Children appear in the order transform passes them, so the string also captures that order.
     */
    private fun render(n: IProfileNode): String = n.transform { d, _, _, kids: List<String> ->
        "${d!!.description}:${d.time}" + if (kids.isEmpty()) "" else kids.joinToString(",", "(", ")")
    }

    @Test
    fun `functions of a set are aggregated and found by id`() {
        val tree = node("run", data("run", 10),
            node("set", data("set", 9), node("f", data("f", 4, inv = 1)), node("g", data("g", 5, inv = 2)),
                meta = setOf(ProfilerNodeMetadata.FUNCTION_SET)))
        val result = joinNodesWithMeta(tree, ProfilerNodeMetadata.FUNCTION_SET)
        // The FUNCTION_SET node's children f (4) and g (5) are replaced by one aggregate with time
        // 4 + 5 = 9 and count 2; the untagged root stays as it is.
        assertEquals("run:10(set:9(functions aggregation result (count=2):9))", render(result))
        // Looking up g reaches a node whose invocations are the summed 1 + 2 = 3.
        assertEquals(3, result.findSubTree("g")!!.profileData.invocations)
    }

    @Test
    fun `join merges children by id and sums metrics`() {
        val left = node("L", data("left", 5, 7, null, 1, "k" to "v"),
            node("a", data("a", 1, null, 2, null, "x" to "1"), node("aa", data("aa", 1))), node("b", data("b", null)))
        val bRight = node("c", data("c", 3))
        val right = node("R", data("right", null, 3, null, null, "k" to "v"),
            node("a", data("a", 2, null, 3, null, "x" to "2"), node("aa", data("aa", 4))), bRight)
        val j = join(left, right)
        // The merged root keeps the left root's id.
        assertEquals("L", j.relativeId)
        with(j.profileData) {
            // Description comes from the left side, and a null metric counts as absent: time 5 +
            // null = 5, ops 7 + 3 = 10, memory stays null, invocations 1 + null = 1.
            assertEquals(listOf<Any?>("left", 5L, 10L, null, 1), listOf(description, time, bddOpsCnt, bddMemByte, invocations))
            // An entry present on both sides with the same value is kept once.
            assertEquals(listOf(ProfileAdditionalData("k", "v")), additionalData)
        }
        // Children merge by id: a is on both sides, b only on the left and c only on the right;
        // left order comes first and right-only children follow.
        assertEquals(listOf<Any>("a", "b", "c"), j.children.map { it.relativeId })
        val a = j.children[0]
        // Merged child a: time 1 + 2 = 3 and memory 2 + 3 = 5.
        assertEquals(listOf(3L, 5L), listOf(a.profileData.time, a.profileData.bddMemByte))
        // x=1 and x=2 differ, so a's additional data ends up empty.
        assertEquals(emptyList(), a.profileData.additionalData)
        // Grandchildren merge the same way: aa's time is 1 + 4 = 5.
        assertEquals(5L, a.children.single().profileData.time)
        // A child found on only one side is reused as the same instance, not copied.
        assertSame(bRight, j.children[2])
        // Joining a list folds the same merge over it: ops 7 + 3 + 3 = 13.
        assertEquals(13L, join(listOf(left, right, right)).profileData.bddOpsCnt)
    }

    @Test
    fun `transform visits heaviest first and passes function node`() {
        // The domainInfoCaption entry is what makes transform treat this node as a function node.
        val fn = data("fn", 2, extra = arrayOf(domainInfoCaption to "D"))
        val tree = node("r", data("r", 10), node("light", data("light", 1)),
            node("fn", fn, node("inner", data("inner", 1))), node("heavy", data("heavy", 7)))
        val seen = mutableMapOf<String, String?>()
        // Both the parent and the function start as null at the root.
        val out = tree.transform<String>(null, null) { id, d, parent, func, kids, _ ->
            seen[id as String] = "${parent?.description}/${func?.description}"
            d.description + kids.joinToString(",", "(", ")")
        }
        // Children arrive sorted by time, highest first: heavy (7), fn (2), light (1).
        assertEquals("r(heavy(),fn(inner()),light())", out)
        // parent is the data of the node above; func is the nearest function node on the path, the
        // node itself included, so inner inherits fn.
        assertEquals<Map<String, String?>>(mapOf("r" to "null/null", "heavy" to "r/null", "fn" to "r/fn", "inner" to "fn/fn", "light" to "r/null"), seen)
    }

    @Test
    fun `joinNodesWithMeta touches only tagged nodes`() {
        val tree = node("r", data("r", 1), node("x", data("x", 1), node("y", data("y", 1))),
            node("s", data("s", 1), node("only", data("only", 6)), meta = setOf(ProfilerNodeMetadata.FUNCTION_SET)),
            node("e", data("e", 0), meta = setOf(ProfilerNodeMetadata.FUNCTION_SET)))
        // x and y have no tag and keep their subtree; e is tagged but has no children.
        val result = joinNodesWithMeta(tree, ProfilerNodeMetadata.FUNCTION_SET)
        // a tagged node without children stays as it is
        assertEquals("r:1(x:1(y:1),s:1(functions aggregation result (count=1):6),e:0)", render(result))
        // The collapsed node keeps its own metadata.
        assertEquals(setOf(ProfilerNodeMetadata.FUNCTION_SET), result.findSubTree("s")!!.metaInfo)
        // With one child, the aggregate keeps that child's id.
        assertEquals("only", result.findSubTree("s")!!.children.single().relativeId)
        // The input tree is left unchanged; only the returned tree is collapsed.
        assertEquals("only", tree.findSubTree("only")!!.profileData.description)
    }

    @Test
    fun `findSubTree searches in pre-order`() {
        val deep = node("t", data("deep", 1))
        val tree = node("r", data("r", 1), node("a", data("a", 1), deep), node("t", data("shallow", 1)))
        // The deep t under a is reached before the shallow sibling t, which shows depth-first
        // pre-order.
        assertSame(deep, tree.findSubTree("t"))
        // The root itself is a candidate.
        assertSame(tree, tree.findSubTree("r"))
        assertNull(tree.findSubTree("missing"))
    }
}
