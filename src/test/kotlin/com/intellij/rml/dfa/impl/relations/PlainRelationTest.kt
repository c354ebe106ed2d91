/*
 * Tests PlainRelation through PlainRelationsManager over a symbol table with three domain types: V
 * and K hold named attributes and N is an integer type. Relations are built tuple by tuple from
 * attribute indices and compared as sets of index lists, with columns in the relation's domain
 * order. The tests cover relational operations, comparison and regular-expression sets, binary
 * expansion, bit lengths and the all-ones flag, domain ordering, renaming, saving and loading, and
 * the exception texts.
 */
package com.intellij.rml.dfa.impl.relations

import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.attributes.IntAttribute
import com.intellij.rml.dfa.impl.bdd.BddManager
import com.intellij.rml.dfa.impl.domains.Domain
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.providers.RmlProviderDescriptor
import com.intellij.rml.dfa.impl.relations.plain.PlainRelation
import com.intellij.rml.dfa.impl.relations.plain.PlainRelationsManager
import com.intellij.rml.dfa.impl.symtable.MutableSymbolTable
import com.intellij.rml.dfa.utils.Cancellation
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PlainRelationTest {
  /**
   * Each type gets the given number of domains; V's bit length in a table follows its attribute
   * count, as the bit-length test shows, while N keeps its given length.
   */
  private val tm = DomainTypeManager(listOf(
    DomainTypeManager.Spec("V", domainsCount = 6, bitLength = 6),
    DomainTypeManager.Spec("K", domainsCount = 2, bitLength = 4),
    DomainTypeManager.Spec("N", domainsCount = 2, bitLength = 3, isIntegerType = true)))
  private val v = tm.getDomainType("V")
  private val k = tm.getDomainType("K")
  private val n = tm.getDomainType("N")
  /**
   * V's attributes a, b, c, d become indices 0..3.
   */
  private val table = MutableSymbolTable(tm, RmlProviderDescriptor("t"), false).apply {
    "abcd".forEach { addAttribute(Attribute("$it"), v, "test", "") }
    listOf(IntAttribute(5), Attribute("x"), IntAttribute(7), IntAttribute(2)).forEach { addAttribute(it, k, "test", "") }
    sortAttributes() // K: 2, 5, 7, x
  }
  private val m = PlainRelationsManager(BddManager(), table)
  private val c = Cancellation()
  private val v0 = v.getDomain(0)
  private val v1 = v.getDomain(1)
  private val v2 = v.getDomain(2)

  /**
   * Starts from the empty relation over the given domains and adds each tuple of attribute
   * indices.
   */
  private fun rel(domains: Array<Domain>, vararg tuples: List<Int>): IRelation =
    tuples.fold(m.makeEmptyRelation(domains)) { r, t -> r.addTuple(t.toIntArray()) }

  /**
   * All tuples as a set of index lists, ignoring order.
   */
  private fun IImmutableRelation.set() = allTuples.map { it.toList() }.toSet()

  /**
   * The chain a→b, b→c, c→d as indices on V0 and V1; most tests below start from it.
   */
  private val edges = rel(arrayOf(v0, v1), listOf(0, 1), listOf(1, 2), listOf(2, 3))

  @Test
  fun `relation operations over a symbol table`() {
    assertEquals(listOf(listOf("a", "b"), listOf("b", "c"), listOf("c", "d")),
                 edges.getAttributes(table).map { t -> t.map { it.key } })
    assertEquals(3, edges.numOfTuples)
    // exists(0) drops column 0; select(v0) keeps only V0; project(0, 1) keeps tuples whose column
    // 0 is 1 (b) and returns the rest: c, index 2.
    assertEquals(setOf(listOf(1), listOf(2), listOf(3)), edges.exists(0, c).set())
    assertEquals(setOf(listOf(0), listOf(1), listOf(2)), edges.select(v0, c).set())
    assertEquals(setOf(listOf(2)), edges.project(0, 1, c).set())
    // The join on V1 pairs (1,2) and (2,3) with (2,0) and (3,0); V1 goes away, leaving V0 and V2.
    val joined = edges.relprod(rel(arrayOf(v1, v2), listOf(2, 0), listOf(3, 0)), v1, c)
    assertEquals(listOf(v0, v2), joined.domains.toList())
    assertEquals(setOf(listOf(1, 0), listOf(2, 0)), joined.set())
    // fastRename gives the columns new domains without touching the values, so the set of index
    // lists is unchanged.
    val swapped = edges.fastRename(arrayOf(v1, v0), c)
    assertEquals(listOf(v1, v0), swapped.domains.toList())
    assertEquals(edges.set(), swapped.set())
    // Every pair joined by one or more steps along the chain.
    assertEquals(setOf(listOf(0, 1), listOf(0, 2), listOf(0, 3), listOf(1, 2), listOf(1, 3), listOf(2, 3)),
                 edges.transitiveClosure(c).set())
    // One piece for each value of column 1, paired with the column-0 values leading to it.
    assertEquals(setOf(setOf(listOf(0)) to setOf(listOf(1)), setOf(listOf(1)) to setOf(listOf(2)), setOf(listOf(2)) to setOf(listOf(3))),
                 edges.disjoin(1, c).map { (rest, value) -> rest.set() to value.set() }.toSet())
    // Each tuple gets its rank in a new V2 column, from 0 with 10 as the maximum; here the ranks
    // follow the chain.
    assertEquals(setOf(listOf(0, 1, 0), listOf(1, 2, 1), listOf(2, 3, 2)), edges.addOrder(v2, 0, 10, c).set())
  }

  @Test
  fun `comparisons, regexp sets and binary expansion`() {
    val (k0, k1) = k.getDomain(0) to k.getDomain(1)
    // Indices 0..3 stand for 2, 5, 7 and x; equality holds for all four.
    assertEquals(setOf(listOf(0, 0), listOf(1, 1), listOf(2, 2), listOf(3, 3)), m.makeEqual(k0, k1, c).set())
    // Ordering compares the values 2 < 5 < 7 and leaves x, index 3, out of every comparison.
    assertEquals(setOf(listOf(0, 1), listOf(0, 2), listOf(1, 2)), m.makeLess(k0, k1, false, c).set())
    assertEquals(setOf(listOf(0, 0), listOf(0, 1), listOf(0, 2), listOf(1, 1), listOf(1, 2), listOf(2, 2)),
                 m.makeLess(k0, k1, true, c).set())
    assertEquals(setOf(listOf(1, 0), listOf(2, 0), listOf(2, 1)), m.makeGreater(k0, k1, false, c).set())
    // The bound 2 is compared with indices: below it are indices 0 and 1, the values 2 and 5.
    assertEquals(setOf(listOf(0), listOf(1)), m.makeLess(k0, 2, false, c).set())
    // Above index 0 and at most index 2 leaves indices 1 and 2.
    assertEquals(setOf(listOf(1), listOf(2)), m.makeGreater(k0, 0, false, c).intersect(m.makeLess(k0, 2, true, c), c).set())
    // The pattern is matched against attribute names: a and b in V, and only x among K's.
    assertEquals(setOf(listOf(0), listOf(1)), m.makeRegExprSet(v0, "[ab]", c).set())
    assertEquals(setOf(listOf(3)), m.makeRegExprSet(k0, "[a-z]", c).set())
    // mask (N1) -> indices of its set bits (N0), bit 0 being the lowest
    val expansion = m.makeBinaryExpansion(n.getDomain(1), n.getDomain(0), c)
    for (mask in 0 until 8) {
      // For example mask 5 = 101 gives bit indices 0 and 2.
      assertEquals((0 until 3).filter { mask and (1 shl it) != 0 }.toSet(), expansion.project(0, mask, c).set().map { it[0] }.toSet())
    }
  }

  @Test
  fun `bit lengths grow with the attributes and keep the all-ones code as the unlimited flag`() {
    val t = MutableSymbolTable(tm, RmlProviderDescriptor("bits"), false)
    // Records V's bit length before each add in a fresh table: with 0 attributes it is still 1,
    // and b bits serve up to 2^b − 1 attributes, so 3 fit in 2 bits and the 4th needs 3, keeping
    // the all-ones code free.
    val lengths = (0..8).map { i -> t.getAttributesInfo(v).bitLength.also { t.addAttribute(Attribute("$i"), v, "test", "") } }
    assertEquals(listOf(1, 1, 2, 2, 3, 3, 3, 3, 4), lengths)
    // N's length stays as specified, and its attributes are integers looked up by value.
    assertEquals(n.bitLength, t.getAttributesInfo(n).bitLength)
    assertEquals(IntAttribute(6), t.getAttribute(n, 6))
    // V has 4 attributes in `table`: 3 bits, the flag is 7; enumeration skips it, a bounded query reports it
    val withFlag = rel(arrayOf(v0), listOf(1), listOf(7))
    assertEquals(setOf(listOf(1)), withFlag.set())
    // With a bound of 10, getAttributes reports the flag first, then b for index 1.
    assertEquals(listOf(PlainRelation.unlimitedSetAttribute, Attribute("b")), withFlag.getAttributes(10, table).map { it[0] })
    // Equality over V0 and V1 includes the flag pair (7, 7).
    assertTrue(m.makeEqual(v0, v1, c).contains(m.makeSingleTuple(arrayOf(v0, v1), intArrayOf(7, 7)), c))
  }

  @Test
  fun `domains keep their order whatever the column order`() {
    // Domains compare across types: V's come before K's, and each type's special last domain comes
    // after N1, the last ordinary domain here.
    assertTrue(v0 < v1 && v.getDomain(3) < k.getDomain(0))
    assertTrue(listOf(v, k, n).all { type -> type.getSpecialLastDomain() > n.getDomain(1) })
    // Passing a type takes that type's next unused domain, so the second V becomes V1.
    assertEquals(listOf(v0, k.getDomain(0), v1), m.makeEmptyRelation(arrayOf(v, k, v)).domains.toList())
    // Columns given in reverse domain order are read back in that same order.
    val reversed = rel(arrayOf(v1, v0), listOf(0, 1), listOf(2, 1))
    assertEquals(setOf(listOf(0, 1), listOf(2, 1)), reversed.set())
    assertEquals(setOf(listOf(1)), reversed.exists(v1, c).set())
    // reorderDomains puts V0 first, swapping each tuple.
    assertEquals(setOf(listOf(1, 0), listOf(1, 2)), reversed.reorderDomains(arrayOf(v0, v1)).set())
  }

  @Test
  fun `rename moves bits through other domains safely and directly otherwise`() {
    // V0 -> V2 crosses V1, which the relation uses: the bit-by-bit path
    val moved = edges.rename(0, v2, c)
    // Column 0 keeps its position and takes V2 as its domain.
    assertEquals(listOf(v2, v1), moved.domains.toList())
    assertEquals(edges.set(), moved.set())
    // Renaming back onto V0 restores the original tuples.
    assertEquals(edges.set(), moved.rename(v2, v0, c).set())
    // nothing in between: a plain shift
    val single = rel(arrayOf(v1), listOf(2), listOf(3)).rename(v1, v.getDomain(3), c)
    assertEquals(setOf(listOf(2), listOf(3)), single.set())
    // fastRename onto domains the relation still holds parks a column on a free domain first
    val rotated = rel(arrayOf(v0, v1, v2), listOf(0, 1, 2)).fastRename(arrayOf(v1, v2, v0), c)
    assertEquals(listOf(v1, v2, v0), rotated.domains.toList())
    assertEquals(setOf(listOf(0, 1, 2)), rotated.set())
  }

  @Test
  fun `save and load, and errors with the bundle's text`() {
    val bytes = ByteArrayOutputStream()
    edges.save(DataOutputStream(bytes))
    // load needs the same type manager and relations manager; the result equals the saved
    // relation.
    val loaded = PlainRelation.load(tm, m, DataInputStream(bytes.toByteArray().inputStream()))
    assertEquals(edges, loaded)
    val other = rel(arrayOf(v0, v2), listOf(0, 1))
    // Checks only the start of each message.
    fun fails(text: String, block: () -> Unit) =
      assertTrue(assertFailsWith<DfaInternalException>(block = block).message!!.startsWith(text))
    fails("Cannot unite relations over different domains") { edges.unite(other, c) }
    fails("Cannot intersect relations over different domains") { edges.intersect(other, c) }
    fails("Cannot rename a domain to a domain of another type") { edges.rename(0, k.getDomain(0), c) }
    fails("Cannot disjoin on a domain that is not the last one") { edges.disjoin(0, c) }
    // After exists(0), other has a single column, which transitive closure rejects.
    fails("Transitive closure needs") { other.exists(0, c).transitiveClosure(c) }
    fails("Cannot relate domains of different types") { m.makeEqual(v0, k.getDomain(0), c) }
  }
}
