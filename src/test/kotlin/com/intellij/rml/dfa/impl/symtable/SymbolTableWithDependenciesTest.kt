/*
 * Tests SymbolTableWithDependencies, a symbol table that draws attributes from the tables it
 * depends on. buildMapRelation records, for each source table, a relation from the source's
 * attribute indices to its own, and it must run before getAttributesMap or migrate for that
 * source. migrate uses these maps to move relations between managers, either as a whole relation
 * or tuple by tuple. cleanup drops the maps. Separately, evaluateDependentAttributes reads
 * dependency relations from a provider, and addDependentAttributes then pulls in every attribute
 * that the present attributes need, transitively.
 */
package com.intellij.rml.dfa.impl.symtable

import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.RMLAnalysisDescription
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.bdd.BddManager
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.providers.RMLInstancesProvider
import com.intellij.rml.dfa.impl.providers.RMLInstancesProviderFactory
import com.intellij.rml.dfa.impl.providers.RMLMutableInstancesProvider
import com.intellij.rml.dfa.impl.providers.RmlProviderDescriptor
import com.intellij.rml.dfa.impl.relations.IImmutableRelation
import com.intellij.rml.dfa.impl.relations.IRelation
import com.intellij.rml.dfa.impl.relations.IRelationsManager
import com.intellij.rml.dfa.impl.relations.RelationsRepository
import com.intellij.rml.dfa.impl.relations.plain.PlainRelationsManager
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDecl
import com.intellij.rml.dfa.utils.Cancellation
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SymbolTableWithDependenciesTest {
  /**
   * One domain type V with four domains of 6 bits each; relations in these tests use the first two
   * domains.
   */
  private val tm = DomainTypeManager(listOf(DomainTypeManager.Spec("V", domainsCount = 4, bitLength = 6)))
  private val v = tm.getDomainType("V")
  private val v0 = v.getDomain(0)
  private val v1 = v.getDomain(1)
  private val c = Cancellation()
  private val factory = RMLInstancesProviderFactory(RMLAnalysisDescription(emptyMap()))

  /**
   * Characters are added as attributes and then sorted, so indices follow alphabetical order, not
   * the order in the string.
   */
  private fun table(name: String, keys: String) = MutableSymbolTable(tm, RmlProviderDescriptor(name), false).fill(keys)
  private fun <T : MutableSymbolTable> T.fill(keys: String) = apply {
    keys.forEach { addAttribute(Attribute("$it"), v, "test", "") }
    sortAttributes()
  }
  /**
   * Without a manager the helper builds a read-only provider; with one it builds a mutable
   * provider, which needs a MutableSymbolTable.
   */
  private fun provider(table: SymbolTable, manager: IRelationsManager? = null) =
    if (manager == null) RMLInstancesProvider(factory, RmlProviderDescriptor("$table"), table, RelationsRepository())
    else RMLMutableInstancesProvider(factory, RmlProviderDescriptor("$table"), table as MutableSymbolTable, manager, RelationsRepository())
  /**
   * Builds a binary relation over v0 and v1 by adding each tuple in turn to an empty relation.
   */
  private fun IRelationsManager.rel(vararg tuples: List<Int>): IRelation =
    tuples.fold(makeEmptyRelation(arrayOf(v0, v1))) { r, t -> r.addTuple(t.toIntArray()) }
  private fun IImmutableRelation.set() = allTuples.map { it.toList() }.toSet()

  // fewer: b d (2 bits, flag 3); more: a..h (4 bits, flag 15); dest: a b d x (3 bits, flag 7)
  private val fewer = table("fewer", "db")
  private val more = table("more", "hgfedcba")
  private val fewerManager = PlainRelationsManager(BddManager(), fewer)
  private val moreManager = PlainRelationsManager(BddManager(), more)
  /**
   * dest depends on fewer (flag true) and on more (flag false); the two maps behave differently in
   * the checks below.
   */
  private val dest = SymbolTableWithDependencies(tm, RmlProviderDescriptor("dest"), listOf(fewer to true, more to false), false).fill("xdba")
  private val destManager = PlainRelationsManager(BddManager(), dest)
  private val destProvider = provider(dest, destManager) as RMLMutableInstancesProvider

  private fun buildMaps() {
    dest.buildMapRelation(provider(fewer), null, destProvider, null, c)
    dest.buildMapRelation(provider(more), moreManager, destProvider, null, c)
  }

  @Test
  fun `maps attributes between tables and migrates relations with them`() {
    buildMaps()
    // b -> b, d -> d; the fewer table's unlimited flag goes to what it lacks: a and x
    assertEquals(setOf(listOf(0, 1), listOf(1, 2), listOf(3, 0), listOf(3, 3)), dest.getAttributesMap(fewer, v)!!.set())
    val migrated = fewerManager.rel(listOf(0, 1), listOf(1, 0))
      .migrate(fewerManager, destManager, fewer, dest, true, c)
    // Tuples (b, d) and (d, b) keep their attribute names across the index change.
    assertEquals(listOf(listOf("b", "d"), listOf("d", "b")), migrated.getAttributes(dest).map { t -> t.map { it.key } })
  }

  @Test
  fun `the larger table maps shared attributes and sends its flag to missing ones`() {
    buildMaps()
    val map = dest.getAttributesMap(more, v)!!
    // Only attributes present in dest appear: a 0 -> 0, b 1 -> 1, d 3 -> 2; c and e through h have
    // no entry.
    assertEquals(setOf(listOf(0, 0), listOf(1, 1), listOf(3, 2)), map.set())
    assertTrue(map.contains(moreManager.makeSingleTuple(arrayOf(v0, v1), intArrayOf(15, 3)), c))
    // more's flag 15 reaches x (3), the dest attribute it lacks, and also dest's own flag 7.
    assertTrue(map.contains(moreManager.makeSingleTuple(arrayOf(v0, v1), intArrayOf(15, 7)), c))
    // a -> a, d -> d; c is not in dest, so (c, b) is dropped
    val relation = moreManager.rel(listOf(0, 3), listOf(2, 1))
    val migrated = relation.migrate(moreManager, destManager, more, dest, true, c)
    // (0, 3) becomes (0, 2), and (2, 1) is dropped because c has no entry in the map.
    assertEquals(setOf(listOf(0, 2)), migrated.set())
    // the fewer table's flag reaches a, x and dest's own flag
    val flagged = fewerManager.makeSingleTuple(v0, 3).migrate(fewerManager, destManager, fewer, dest, true, c)
    // Index 0 is a and index 3 is x.
    assertEquals(setOf(listOf(0), listOf(3)), flagged.set())
    assertTrue(flagged.contains(destManager.makeSingleTuple(v0, 7), c))
    // tuple by tuple, outside relation mode, gives the same
    assertEquals(setOf(listOf(0, 2)), relation.migrate(null, destManager, more, dest, false, c).set())
    // the larger table's map can only be built in its own manager
    assertFailsWith<DfaInternalException> { dest.buildMapRelation(provider(more), null, destProvider, null, c) }
    dest.cleanup()
    // After cleanup the map for more is gone and the lookup returns null.
    assertEquals(null, dest.getAttributesMap(more, v))
  }

  @Test
  fun `dependent attributes are added transitively`() {
    val dep = RmlRelationDecl("dep", RmlRelationDecl.Kind.OUTPUT, listOf("V", "V"))
    val rdep = RmlRelationDecl("rdep", RmlRelationDecl.Kind.OUTPUT, listOf("V", "V"))
    // dep and rdep are the declared dependency relations; the source provider's repository
    // supplies them under these names.
    val described = RMLInstancesProviderFactory(RMLAnalysisDescription(emptyMap(), RMLAnalysisDescription.AttributeDependencyInfo(listOf(dep), listOf(rdep))))
    // Sorted indices: a 0, b 1, c 2, d 3, e 4.
    val source = SymbolTableWithDependencies(tm, RmlProviderDescriptor("source"), emptyList(), false).fill("abcde")
    val sourceManager = PlainRelationsManager(BddManager(), source)
    val repository = RelationsRepository()
    repository.setRelation("dep", sourceManager.rel(listOf(0, 1), listOf(1, 2))) // a needs b, b needs c
    repository.setRelation("rdep", sourceManager.rel(listOf(3, 2))) // c needs d
    // The dependencies are evaluated on source first; addDependentAttributes on target then reads
    // them from source.
    source.evaluateDependentAttributes(RMLInstancesProvider(described, RmlProviderDescriptor("p"), source, repository))
    val target = SymbolTableWithDependencies(tm, RmlProviderDescriptor("target"), emptyList(), false).fill("a")
    target.addDependentAttributes(source)
    // The chain a -> b -> c -> d is followed to its end, and e is left out because nothing
    // requires it.
    assertEquals(setOf("a", "b", "c", "d"), target.getAttributes(v).map { it.key }.toSet())
  }
}
