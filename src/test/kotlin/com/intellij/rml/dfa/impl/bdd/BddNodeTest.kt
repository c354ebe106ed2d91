/*
 * Exercises BddNode through one BddManager. Sets of tuples are built from bit-encoded attributes,
 * combined with set and relational operations, and read back as lists of integers. Each attribute
 * is given by its first variable and bit length, and the first variable holds the most significant
 * bit, as the exists and condition checks show. Reads also take per-attribute limits on the values
 * listed and a count n, where -1 lists everything; together these decide when the complete and
 * unlimited markers appear. Equal sets come out as equal nodes.
 */
package com.intellij.rml.dfa.impl.bdd

import com.intellij.rml.dfa.impl.BDDException
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.ATTR_COMPLETE_SET
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.ATTR_UNLIMITED_SET
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.one
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.zero
import com.intellij.rml.dfa.utils.Cancellation
import java.util.concurrent.CancellationException
import kotlin.test.*
import org.junit.jupiter.api.Test

// Attributes A (variables 0..2, room for a fourth bit at 3), B (4..6), C (7..9).
class BddNodeTest {
  private val m = BddManager()
  /**
   * Never cancelled here, so operations run to completion; the error test uses its own cancelled
   * token.
   */
  private val c = Cancellation()
  /**
   * A starts at variable 0 and B at variable 4, each 3 bits long; lim8 lets every 3-bit value 0..7
   * be listed.
   */
  private val ab = intArrayOf(0, 4)
  private val len3 = intArrayOf(3, 3)
  private val lim8 = intArrayOf(8, 8)

  /**
   * Folds the tuples into the empty set zero one at a time; the result does not depend on their
   * order.
   */
  private fun rel(vararg tuples: IntArray, starts: IntArray = ab, lengths: IntArray = len3): BddNode =
    tuples.fold(zero) { r, t -> r.addTuple(m, starts, lengths, t) }

  /**
   * With n = -1 every tuple is listed; a positive n stops after n tuples and changes how free and
   * all-ones values are reported.
   */
  private fun BddNode.read(starts: IntArray = ab, lengths: IntArray = len3, limits: IntArray = lim8, n: Int = -1,
                           manager: BddManager = m) =
    getNTuples(manager, starts, lengths, limits, n).map { it.toList() }

  /**
   * The one-tuple set {v} on A alone.
   */
  private fun single(v: Int) = BddNode.makeSingleTuple(m, 0, 3, v)

  @Test
  fun `set operations, quantifiers and counting over two attributes`() {
    // r = {(1,2),(3,4),(5,2)} over A and B and s = {(3,4),(6,6)}, so they share only (3,4).
    val r = rel(intArrayOf(1, 2), intArrayOf(3, 4), intArrayOf(5, 2))
    val s = BddNode.makeSingleTuple(m, ab, len3, intArrayOf(3, 4)).unite(m, rel(intArrayOf(6, 6)), c)
    assertEquals(listOf(listOf(3, 4)), r.intersect(m, s, c).read())
    assertEquals(listOf(listOf(1, 2), listOf(3, 4), listOf(5, 2), listOf(6, 6)), r.unite(m, s, c).read())
    assertEquals(listOf(listOf(1, 2), listOf(5, 2)), r.subtract(m, s, c).read())
    assertEquals(3L, r.getNumOfTuples(m, ab, len3, lim8))
    // With both attributes limited to 8 values there are 64 pairs; the complement keeps all but
    // r's 3, giving 61.
    assertEquals(61L, r.complement(m, c).getNumOfTuples(m, ab, len3, lim8))
    // Quantifying B's variables 4..6 out leaves the A values 1, 3 and 5; the next line quantifies
    // A and leaves B's 2 and 4.
    assertEquals(listOf(listOf(1), listOf(3), listOf(5)), r.exists(m, 4, 3, c).read(intArrayOf(0), intArrayOf(3)))
    assertEquals(listOf(listOf(2), listOf(4)), r.exists(m, 0, 3, c).read(intArrayOf(4), intArrayOf(3)))
    // join on B with T(B, C) = {(2, 7)}
    val t = rel(intArrayOf(2, 7), starts = intArrayOf(4, 7))
    // relprod joins on B and quantifies it away: (1,2) and (5,2) meet (2,7), while (3,4) finds no
    // partner.
    assertEquals(listOf(listOf(1, 7), listOf(5, 7)), r.relprod(m, t, 4, 3, c).read(intArrayOf(0, 7)))
    // A shifted onto C's variables
    assertEquals(listOf(listOf(1), listOf(3), listOf(5)),
                 r.exists(m, 4, 3, c).rename(m, 0, 3, 7, c).read(intArrayOf(7), intArrayOf(3)))
    assertTrue(r.unite(m, s, c).superset(m, r, c))
    assertFalse(r.superset(m, s, c))
    // r depends on some of B's 3 variables from 4, and on none of C's 7..9.
    assertTrue(r.testVars(m, 4, 3))
    assertFalse(r.testVars(m, 7, 3))
    // one node per (variable, low, high): the same set built twice, in any order, is the same node
    assertEquals(r.unite(m, s, c), s.unite(m, r, c))
    assertEquals(r, rel(intArrayOf(5, 2), intArrayOf(1, 2), intArrayOf(3, 4)))
    // Splitting r by s into difference and intersection and uniting them rebuilds the very same
    // node.
    assertEquals(r, r.subtract(m, s, c).unite(m, r.intersect(m, s, c), c))
    // A node whose low and high children are the same is not made; the child itself is returned.
    assertEquals(single(5), m.lookupNode(3, single(5), single(5)))
  }

  @Test
  fun `tuple builders, single-variable exists, order numbering and conditions`() {
    // Lists the values of a single 3-bit attribute at variable 0.
    val read1 = { n: BddNode -> n.read(intArrayOf(0), intArrayOf(3), intArrayOf(8)).map { it[0] } }
    // Values below 5; with true, the bound 5 is included as the next line shows.
    assertEquals(listOf(0, 1, 2, 3, 4), read1(BddNode.makeLess(m, 0, 3, 5, false)))
    assertEquals(listOf(0, 1, 2, 3, 4, 5), read1(BddNode.makeLess(m, 0, 3, 5, true)))
    // 6 is 110 with variable 0 as top bit; freeing the middle bit, variable 1, adds 100, giving 4
    // and 6.
    assertEquals(listOf(4, 6), read1(single(6).exists(m, 1, c)))
    val eq = BddNode.makeEquals(m, 4, 0)
    // makeEquals is symmetric in its two variables; read as one-bit attributes, it holds where
    // they agree.
    assertEquals(eq, BddNode.makeEquals(m, 0, 4))
    assertEquals(listOf(listOf(0, 0), listOf(1, 1)), eq.read(ab, intArrayOf(1, 1), intArrayOf(2, 2)))

    // addOrder numbers the A values in ascending order from 2, and stops before max 4
    val a = rel(intArrayOf(6), intArrayOf(1), intArrayOf(4), starts = intArrayOf(0), lengths = intArrayOf(3))
    // A holds 1, 4 and 6: 1 gets 2 and 4 gets 3, while 6 would reach 4 and gets no row.
    assertEquals(listOf(listOf(1, 2), listOf(4, 3)), a.addOrder(m, ab, len3, 2, 4).read())

    // disjoin at B: one piece per distinct B-set reached from A; terminal one once, zero never
    val r = rel(intArrayOf(1, 2), intArrayOf(3, 4), intArrayOf(5, 2))
    // A=1 and A=5 both reach the B-set {2} and A=3 reaches {4}, so there are two pieces.
    val pieces = r.disjoin(m, 4)
    assertEquals(setOf(listOf(listOf(2)), listOf(listOf(4))), pieces.map { it.read(intArrayOf(4), intArrayOf(3)) }.toSet())
    // a uses only A's variables, so every path reaches a terminal before variable 4, and that
    // terminal is one.
    assertEquals(listOf(one), a.disjoin(m, 4))
    assertEquals(emptyList(), zero.disjoin(m, 4))

    // In 2 bits, 2 is 10: variable 0 set and variable 1 clear; the flag in Var marks a negated
    // variable.
    assertEquals(Predicate.And(Predicate.Var(0, false), Predicate.Var(1, true)),
                 BddNode.makeSingleTuple(m, 0, 2, 2).generateCondition(m))
    // Only 0 lies below 1, so the complement, 1..3, is any value with either bit set.
    assertEquals(Predicate.Or(Predicate.Var(0, false), Predicate.Var(1, false)),
                 BddNode.makeLess(m, 0, 2, 1, false).complement(m, c).generateCondition(m))
    // Equality reads as: if variable 0 then variable 1, else not variable 1.
    assertEquals(Predicate.If(0, Predicate.Var(1, false), Predicate.Var(1, true)),
                 BddNode.makeEquals(m, 0, 1).generateCondition(m))
    // three nodes and the two terminals
    assertEquals(5L, single(5).countReachableNodes(m))
  }

  @Test
  fun `exists and relprod over part of a domain after the whole of it`() {
    // X on variables 0..2, Y on 5..7, Z on 10..12; length 2 quantifies only Y's two top bits
    val xy = intArrayOf(0, 5)
    // X values 0, 2 and 6 with Y values 5, 3 and 3, all of which have Y's lowest bit, variable 7,
    // set.
    val r = rel(intArrayOf(0, 5), intArrayOf(2, 3), intArrayOf(6, 3), starts = xy)
    // T relates Y to Z; (4, 2) has Y's low bit clear and matches no tuple of r.
    val t = rel(intArrayOf(3, 1), intArrayOf(5, 7), intArrayOf(4, 2), starts = intArrayOf(5, 10))
    // The whole-domain exists and relprod run first and their results are dropped, so the length-2
    // calls below follow them on the same operands and must still give their own results.
    r.exists(m, 5, 3, c)
    r.relprod(m, t, 5, 3, c)
    // Freeing Y's two top bits leaves only its set low bit, so each X pairs with 1, 3, 5 and 7.
    assertEquals(listOf(0, 2, 6).flatMap { x -> listOf(1, 3, 5, 7).map { listOf(x, it) } },
                 r.exists(m, 5, 2, c).read(xy))
    // Full Y values are matched before the top bits go; read as X, Y's low bit alone (one bit at
    // variable 7) and Z: X=0 with Y=5 meets (5,7), while X=2 and X=6 with Y=3 meet (3,1).
    assertEquals(listOf(listOf(0, 1, 7), listOf(2, 1, 1), listOf(6, 1, 1)),
                 r.relprod(m, t, 5, 2, c).read(intArrayOf(0, 7, 10), intArrayOf(3, 1, 3), intArrayOf(8, 2, 8)))
  }

  @Test
  fun `terminal cases`() {
    val x = single(3)
    assertEquals(one, zero.complement(m, c))
    assertEquals(one, x.unite(m, one, c))
    assertEquals(x, zero.unite(m, x, c))
    assertEquals(x.complement(m, c), one.subtract(m, x, c))
    assertEquals(zero, x.subtract(m, x, c))
    assertEquals(zero, x.intersect(m, zero, c))
    assertEquals(x, one.intersect(m, x, c))
    // one holds every tuple; joining with {(3,1)} on B and quantifying B out leaves exactly A=3.
    assertEquals(x, one.relprod(m, rel(intArrayOf(3, 1)), 4, 3, c))
    assertTrue(one.superset(m, x, c))
    assertTrue(x.superset(m, zero, c))
    assertFalse(zero.superset(m, x, c))
    assertFalse(x.superset(m, one, c))
    assertEquals(one, one.exists(m, 0, 3, c))
    assertEquals(emptyList(), zero.read())
    assertEquals(0L, zero.getNumOfTuples(m, ab, len3, lim8))
    // one counts every pair under the limits: 8 × 8.
    assertEquals(64L, one.getNumOfTuples(m, ab, len3, lim8))
    assertEquals((0..4).map { listOf(it) }, one.read(intArrayOf(0), intArrayOf(3), intArrayOf(5)))
    assertEquals(Predicate.ConstTrue, one.generateCondition(m))
    assertEquals(Predicate.ConstFalse, zero.generateCondition(m))
    // zero is a single terminal node.
    assertEquals(1L, zero.countReachableNodes(m))
  }

  @Test
  fun `enumeration limits and the complete and unlimited markers`() {
    val r = rel(intArrayOf(1, 2), intArrayOf(3, 4), intArrayOf(5, 2))
    // n = 2 stops after the first two tuples in ascending order.
    assertEquals(listOf(listOf(1, 2), listOf(3, 4)), r.read(n = 2))
    // A limit of 4 on A hides the tuple with A=5; on the next line a limit of 3 on B hides the one
    // with B=4.
    assertEquals(listOf(listOf(1, 2), listOf(3, 4)), r.read(limits = intArrayOf(4, 8)))
    assertEquals(listOf(listOf(1, 2), listOf(5, 2)), r.read(limits = intArrayOf(8, 3)))
    // A is free: a bounded read marks it complete, an unbounded one lists every value under the limit
    val freeA = r.exists(m, 0, 3, c)
    assertEquals(listOf(listOf(ATTR_COMPLETE_SET, 2), listOf(ATTR_COMPLETE_SET, 4)), freeA.read(n = 10))
    // The two A values under limit 2 times the B values 2 and 4 give 4 tuples.
    assertEquals(4, freeA.read(limits = intArrayOf(2, 8)).size)
    // All 8 A values times the 2 B values.
    assertEquals(16L, freeA.getNumOfTuples(m, ab, len3, lim8))
    // 7 is A's all-ones code: a bounded read reports it as unlimited, then the values under the limit
    val withAll = rel(intArrayOf(7, 4), intArrayOf(1, 2))
    assertEquals(listOf(listOf(ATTR_UNLIMITED_SET, 0), listOf(1, 2)), withAll.read(limits = intArrayOf(5, 8), n = 10))
    // An unbounded read leaves out the all-ones tuple (7,4) altogether.
    assertEquals(listOf(listOf(1, 2)), withAll.read(limits = intArrayOf(5, 8)))
    // For each attribute, the values it takes in some tuple.
    assertEquals(listOf(listOf(1, 3, 5), listOf(2, 4)),
                 r.getPossibleTuples(m, ab, len3, lim8).map { it.sorted() })
    // with the all-ones code present, a value none of whose tuples exist is still left out
    assertEquals(listOf(listOf(0), listOf(3)),
                 rel(intArrayOf(0, 3), intArrayOf(7, 7)).getPossibleTuples(m, ab, len3, intArrayOf(2, 8)).map { it.toList() })
  }

  @Test
  fun `migrate into a new manager with a longer and a shorter attribute`() {
    val r = rel(intArrayOf(1, 2), intArrayOf(3, 4), intArrayOf(2, 6))
    val m2 = BddManager()
    // Migrating within the same manager returns r unchanged, even with a longer A requested.
    assertEquals(r, r.migrate(m, m, ab, len3, intArrayOf(1, 0), c))
    // The deltas lengthen A by one bit in m2 and keep B, so the same tuples read back with A as 4
    // bits and limit 16.
    val longer = r.migrate(m, m2, ab, len3, intArrayOf(1, 0), c)
    assertEquals(r.read(), longer.read(lengths = intArrayOf(4, 3), limits = intArrayOf(16, 8), manager = m2))
    // A shortened to 2 bits still holds 1, 3 and 2; 5 needs three bits, so the next migration
    // fails.
    val shorter = r.migrate(m, m2, ab, len3, intArrayOf(-1, 0), c)
    assertEquals(r.read(), shorter.read(lengths = intArrayOf(2, 3), manager = m2))
    val e = assertFailsWith<BDDException> { rel(intArrayOf(5, 1)).migrate(m, m2, ab, len3, intArrayOf(-1, 0), c) }
    assertEquals("Attribute is longer than the domain", e.message)
  }

  @Test
  fun `error paths`() {
    // depends on C, read as A and B only
    val beyond = rel(intArrayOf(1, 1, 1), starts = intArrayOf(0, 4, 7), lengths = intArrayOf(3, 3, 3))
    // depends on variable 3, which lies between A and B
    val between = BddNode.makeSingleTuple(m, 0, 4, 9)
    // Runs the block, requires a BDDException and returns its message.
    val msg = { f: () -> Unit -> assertFailsWith<BDDException> { f() }.message }
    assertEquals("Cannot enumerate tuples: the BDD depends on variables after the last domain", msg { beyond.read() })
    assertEquals("Cannot read tuples: the BDD depends on a variable outside the given domains", msg { between.read() })
    assertEquals("Cannot count tuples: the BDD depends on variables after the last domain",
                 msg { beyond.getNumOfTuples(m, ab, len3, lim8) })
    assertEquals("Cannot count or order tuples: the BDD depends on a variable outside the given domains",
                 msg { between.getNumOfTuples(m, ab, len3, lim8) })
    assertEquals("Cannot count or order tuples: the BDD depends on a variable outside the given domains",
                 msg { between.addOrder(m, intArrayOf(0, 4, 7), intArrayOf(3, 3, 3), 0, 8) })
    // beyond uses C's variables after A and B, and addOrder rejects that with its own message.
    assertEquals("Node mustn't depend on order variables", msg { beyond.addOrder(m, ab, len3, 0, 8) })
    val cancelled = Cancellation().apply { cancel() }
    // With the token already cancelled, even a small unite throws instead of returning.
    assertFailsWith<CancellationException> { single(1).unite(m, single(2), cancelled) }
  }
}
