/*
 * Builds BDD-backed relations over attribute domains. Most factory methods assemble a BddNode
 * through the BddManager and wrap it in a PlainRelation that refers back to this manager. The
 * SymbolTable supplies each domain type's bit width and attribute count. Multi-domain tuples are
 * encoded with their domains in ascending variable order. Comparisons between two domains are
 * limited to IntAttribute indices, and greater-than is derived by complementing less-than.
 */
package com.intellij.rml.dfa.impl.relations.plain

import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.attributes.IntAttribute
import com.intellij.rml.dfa.impl.bdd.BddManager
import com.intellij.rml.dfa.impl.bdd.BddNode
import com.intellij.rml.dfa.impl.domains.Domain
import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.relations.IRelation
import com.intellij.rml.dfa.impl.relations.IRelationsManager
import com.intellij.rml.dfa.impl.symtable.SymbolTable
import com.intellij.rml.dfa.impl.ui.Messages
import com.intellij.rml.dfa.impl.utils.SortedArrayHelper
import com.intellij.rml.dfa.utils.Cancellation
import java.util.regex.Pattern

class PlainRelationsManager(internal val bddManager: BddManager, internal val symbolTable: SymbolTable) :
    IRelationsManager {
  override fun getBDDManager(): BddManager = bddManager

  /**
   * Width comes from the domain type, so every domain of one type encodes values with the same
   * number of bits.
   */
  fun getBitLength(domain: Domain) = symbolTable.getAttributesInfo(domain.type).bitLength

  override fun makeRepositoryRelation(relation: IRelation, relname: String): IRelation = relation

  /**
   * Subtraction runs before union, so a tuple listed in both add and sub ends up in the result.
   */
  override fun makeSubIncrementalRelation(base: IRelation, add: IRelation, sub: IRelation, cancellation: Cancellation): IRelation =
    base.subtract(sub, cancellation).unsafeUnite(add, cancellation)

  override fun makeEmptyRelation(domains: Array<Domain>): IRelation = createRelation(domains)

  override fun makeEmptyRelation(types: Array<DomainType>): IRelation = createRelation(types)

  override fun makeEmptyRelation(domains: Array<Domain>, isFull: Boolean): IRelation = createRelation(domains, isFull)


  override fun makeSingleTuple(domain: Domain, value: Int): IRelation =
    createRelation(BddNode.makeSingleTuple(bddManager, domain.firstVar, getBitLength(domain), value), arrayOf(domain))

  override fun makeSingleTuple(domains: Array<Domain>, values: IntArray): IRelation {
    // The same permutation reorders values, firstVars and lengths, so each value stays paired with
    // its domain's variables; the relation itself keeps the caller's domain order.
    val perm = SortedArrayHelper.getAscendingPermutation(domains)
    val firstVars = IntArray(domains.size)
    val lengths = IntArray(domains.size)
    SortedArrayHelper.applyPerm(values, perm)
    for (i in domains.indices) {
      firstVars[i] = domains[perm[i]].firstVar
      lengths[i] = getBitLength(domains[perm[i]])
    }
    return createRelation(BddNode.makeSingleTuple(bddManager, firstVars, lengths, values), domains)
  }

  override fun makeSingleTuple(type: DomainType, value: Int): IRelation {
    // Always uses the type's domain 0.
    val domain = type.getDomain(0)
    return createRelation(BddNode.makeSingleTuple(bddManager, domain.firstVar, getBitLength(domain), value), arrayOf(domain))
  }

  // requires maskDomain.firstVar > bitDomain.firstVar
  override fun makeBinaryExpansion(maskDomain: Domain, bitDomain: Domain, cancellation: Cancellation): IRelation {
    var node = BddNode.zero
    assert(bitDomain.firstVar < maskDomain.firstVar) { "Bits domain must be before the mask domain" }
    // The loop runs once per mask bit, so the bit domain must be able to hold values up to size -
    // 1.
    val size = symbolTable.getAttributesInfo(maskDomain.type).bitLength
    // One tuple per mask bit: bit index i in the bit domain paired with the single mask variable
    // of bit i (the top bit comes first) set to 1, so the result maps each mask to the indices of its set bits.
    for (i in 0 until size) {
      val bitNode = BddNode.makeSingleTuple(bddManager, bitDomain.firstVar, getBitLength(bitDomain), i)
      // For size 4, i = 0 pins mask variable firstVar + 3 and i = 3 pins firstVar; only that one
      // mask variable is constrained, so the other mask bits stay free.
      val maskNode = BddNode.makeSingleTuple(bddManager, maskDomain.firstVar + size - 1 - i, 1, 1)
      val tuple = bitNode.intersect(bddManager, maskNode, cancellation)
      node = node.unite(bddManager, tuple, cancellation)
    }
    return createRelation(node, arrayOf(maskDomain, bitDomain))
  }

  override fun makeRegExprSet(domain: Domain, regexpr: String, cancellation: Cancellation): IRelation {
    val type = domain.type
    val pattern = Pattern.compile(regexpr)
    var node = BddNode.zero
    // Every attribute index is tested, and matches() requires the whole key to match; if no key
    // matches, the relation is empty.
    for (index in 0 until symbolTable.getAttributesInfo(type).numOfAttributes) {
      val matcher = pattern.matcher(symbolTable.getAttribute(type, index).key)
      if (matcher.matches()) {
        val tuple = BddNode.makeSingleTuple(bddManager, domain.firstVar, getBitLength(domain), index)
        node = node.unite(bddManager, tuple, cancellation)
      }
    }
    return createRelation(node, arrayOf(domain))
  }

  override fun makeEqual(domain1: Domain, domain2: Domain, cancellation: Cancellation): IRelation {
    if (domain1.type != domain2.type) {
      throw DfaInternalException(bddManager.toString(), Messages.getString(PlainRelationsManager::class.java.name + "-0"))
    }
    var node = BddNode.zero
    val type = domain1.type
    val numOfAttrs = symbolTable.getAttributesInfo(type).numOfAttributes
    val domainLength = getBitLength(domain1)
    // The start variables are sorted to follow variable order; both values are always equal, so
    // their order does not matter.
    val starts = listOf(domain1.firstVar, domain2.firstVar).sorted().toIntArray()
    val lengths = intArrayOf(domainLength, domainLength)
    val values = intArrayOf(-1, -1)
    for (i in 0 until numOfAttrs) {
      values[0] = i
      values[1] = i
      node = node.addTuple(bddManager, starts, lengths, values)
    }
    // This is the all-ones code of the domain width: for a width of 3 it is 7. It is also paired
    // with itself, whether or not it is an attribute index.
    val unlimitedFlag = (1 shl domainLength) - 1
    values[0] = unlimitedFlag
    values[1] = unlimitedFlag
    node = node.addTuple(bddManager, starts, lengths, values)
    return createRelation(node, arrayOf(domain1, domain2))
  }


  /**
   * Keeps the attribute indices of this type whose attribute is an IntAttribute.
   */
  private fun getIntAttributeSubset(symbolTable: SymbolTable, type: DomainType) =
    (0 until symbolTable.getAttributesInfo(type).numOfAttributes).filter { symbolTable.getAttribute(type, it) is IntAttribute }

  // d1 < d2
  override fun makeLess(domain1: Domain, domain2: Domain, equ: Boolean, cancellation: Cancellation): IRelation {
    if (domain1.type != domain2.type) {
      throw DfaInternalException(bddManager.toString(), Messages.getString(PlainRelationsManager::class.java.name + "-0"))
    }

    var node = BddNode.zero
    val type = domain1.type
    val intSubset = getIntAttributeSubset(symbolTable, type)
    for (i in intSubset) {
      // Compares encoded indices: this gives the domain1 codes below i (or at most i when equ),
      // each intersected with domain2 fixed to i.
      var pair = BddNode.makeLess(bddManager, domain1.firstVar, getBitLength(domain1), i, equ)
      val tuple = BddNode.makeSingleTuple(bddManager, domain2.firstVar, getBitLength(domain2), i)
      pair = pair.intersect(bddManager, tuple, cancellation)
      node = node.unite(bddManager, pair, cancellation)
    }
    val less = createRelation(node, arrayOf(domain1, domain2))
    // BddNode.makeLess also admits non-int codes below i on domain1, so both sides are cut back to
    // the IntAttribute indices.
    return less
      .unsafeIntersect(makeRelation(domain1, intSubset), cancellation)
      .unsafeIntersect(makeRelation(domain2, intSubset), cancellation)
  }

  override fun makeGreater(domain1: Domain, domain2: Domain, equ: Boolean, cancellation: Cancellation): IRelation {
    // Flipping equ makes the complement correct: with equ false, the complement of "at most" is
    // strictly greater. The complement also includes non-int codes, hence the intersections below.
    val greater = makeLess(domain1, domain2, !equ, cancellation).complement(cancellation)
    val type = domain1.type
    val intSubset = getIntAttributeSubset(symbolTable, type)
    return greater
      .unsafeIntersect(makeRelation(domain1, intSubset), cancellation)
      .unsafeIntersect(makeRelation(domain2, intSubset), cancellation)
  }

  /**
   * Starts from an empty relation over the given domains and adds the tuples one at a time; an
   * empty collection yields an empty relation.
   */
  private fun makeRelation(domains: Array<Domain>, tuples: Collection<IntArray>): IRelation {
    var result: IRelation = createRelation(domains)
    for (tuple in tuples) {
      result = result.addTuple(tuple)
    }
    return result
  }

  private fun makeRelation(domain: Domain, tuples: Collection<Int>): IRelation =
    makeRelation(arrayOf(domain), tuples.map { intArrayOf(it) })

  override fun makeLess(domain: Domain, value: Int, equ: Boolean, cancellation: Cancellation): IRelation {
    return createRelation(BddNode.makeLess(bddManager, domain.firstVar, getBitLength(domain), value, equ), arrayOf(domain))
  }

  override fun makeGreater(domain: Domain, value: Int, equ: Boolean, cancellation: Cancellation): IRelation {
    // With value 5 and equ true, this builds "less than 5", and its complement is "at least 5"
    // within the domain's bit range.
    val less = BddNode.makeLess(bddManager, domain.firstVar, getBitLength(domain), value, !equ)
    return createRelation(less.complement(bddManager, cancellation), arrayOf(domain))
  }

  private fun createRelation(types: Array<DomainType>): PlainRelation = PlainRelation(this, types)

  private fun createRelation(domains: Array<Domain>, full: Boolean = false): PlainRelation = PlainRelation(this, domains, full)

  private fun createRelation(root: BddNode, domains: Array<Domain>): PlainRelation = PlainRelation(this, root, domains)

  override fun toString(): String = symbolTable.toString()
}
