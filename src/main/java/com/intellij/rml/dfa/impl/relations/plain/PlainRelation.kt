/*
 * Stores a relation over several domains as one BDD root, where each domain owns a run of BDD
 * variables that starts at its firstVar and spans the bit length of its type. Every operation
 * leaves the receiver unchanged. It asks BddNode, through the manager's BddManager, for a new root
 * and wraps that root with a checked or combined domain array in a new PlainRelation. Tuple-level
 * work goes through getDomainsInfo, which lays out the domains in ascending order and supplies the
 * permutation that converts tuples between that layout and the relation's own domain order.
 * Migration moves a relation between managers and symbol tables by first mapping attributes with
 * relprod and then adjusting each domain's bit length.
 */
package com.intellij.rml.dfa.impl.relations.plain

import com.intellij.openapi.diagnostic.Logger
import com.intellij.rml.dfa.DfaInternalException
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.impl.bdd.BddManager
import com.intellij.rml.dfa.impl.bdd.BddNode
import com.intellij.rml.dfa.impl.bdd.Predicate
import com.intellij.rml.dfa.impl.domains.Domain
import com.intellij.rml.dfa.impl.domains.DomainType
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.relations.IImmutableRelation
import com.intellij.rml.dfa.impl.relations.IRelation
import com.intellij.rml.dfa.impl.relations.IRelationsManager
import com.intellij.rml.dfa.impl.symtable.MutableSymbolTable
import com.intellij.rml.dfa.impl.symtable.SymbolTable
import com.intellij.rml.dfa.impl.symtable.SymbolTableWithDependencies
import com.intellij.rml.dfa.impl.ui.Messages
import com.intellij.rml.dfa.impl.utils.ArrayHelper
import com.intellij.rml.dfa.impl.utils.SortedArrayHelper
import com.intellij.rml.dfa.utils.Cancellation

import java.io.DataInput
import java.io.DataOutput
import java.util.HashSet
import java.util.Objects

/**
 * The primary constructor wraps an existing root as given. The secondary constructors build a
 * relation that is either empty (BddNode.zero) or full (BddNode.one).
 */
class PlainRelation internal constructor(
  private val relationsManager: PlainRelationsManager,
  val root: BddNode,
  private val domains: Array<Domain>
) : IRelation {

  /**
   * Cached from relationsManager because every BddNode operation below takes the manager
   * explicitly.
   */
  private val bddManager: BddManager = relationsManager.bddManager

  /**
   * Resolves the domain corresponding to each type and creates an empty relation over them.
   */
  constructor(manager: PlainRelationsManager, types: Array<DomainType>) :
    this(manager, DomainType.getCorrespondingDomains(types))

  /**
   * full = true starts from BddNode.one, which allows every bit pattern. Tuple enumeration and
   * counting still cap each column at its type's numOfAttributes through the limits computed in
   * getDomainsInfo.
   */
  @JvmOverloads
  constructor(manager: PlainRelationsManager, domains: Array<Domain>, full: Boolean = false) :
    this(manager, if (full) BddNode.one else BddNode.zero, domains)

  override fun getDomains(): Array<Domain> = domains

  override fun getDomain(index: Int): Domain = domains[index]

  override fun getDomainTypes(): Array<DomainType> = domains.map { it.type }.toTypedArray()

  override fun getDomainType(index: Int): DomainType = domains[index].type

  /**
   * The clone reuses the same root node and the same domains array reference. Only the wrapper
   * object is new.
   */
  override fun getClone(): IRelation = PlainRelation(relationsManager, root, domains)

  /**
   * The root is reused unchanged, so the extra domains are unconstrained in the BDD. The warning
   * is logged before the exception so the mismatch also appears in the log.
   */
  override fun extendDomains(newDomains: Array<Domain>, debugInfo: String?): IRelation {
    if (!ArrayHelper.isSuperset(domains, newDomains)) {
      val errorMsg =
        "Extend domain failed: $debugInfo, old domains: ${domains.contentToString()}, new domains: ${newDomains.contentToString()}"
      LOG.warn(errorMsg)
      throwException(errorMsg)
    }
    return PlainRelation(relationsManager, root, newDomains)
  }

  /**
   * Variable positions come from each domain's firstVar, not from its array index. That is why
   * reordering only has to confirm the same set of domains and can keep the root.
   */
  override fun reorderDomains(newDomains: Array<Domain>): IRelation {
    if (!ArrayHelper.setEqual(domains, newDomains)) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-0"))
    }
    return PlainRelation(relationsManager, root, newDomains)
  }

  /**
   * All output arrays are indexed by sorted position i, and perm[i] is the matching index in dom.
   * Example: dom = [c, a] with a < c gives perm = [1, 0], so position 0 describes a. With
   * shortContextDomain set, a context-typed domain is narrowed to the bits the root depends on.
   */
  private fun getDomainsInfo(
    dom: Array<Domain> = domains,
    shortContextDomain: Boolean = false
  ): DomainsInfo {
    val perm = SortedArrayHelper.getAscendingPermutation(dom)
    val domStarts = IntArray(dom.size)
    val domLengths = IntArray(dom.size)
    val limits = IntArray(dom.size)
    for (i in dom.indices) {
      val type = dom[perm[i]].type
      val info =
        relationsManager.symbolTable.getAttributesInfo(type)
      when {
        shortContextDomain && type.isContextType -> {
          // Context domains are narrowed to the bits the BDD actually depends on
          val dependentVars = getVarsDependencies(perm[i])
          // With no dependent bits, min 0 and max -1 yield a length of 0. Otherwise the range runs
          // from the lowest to the highest dependent bit. Example: dependencies [2, 5] give start
          // firstVar + 2 and length 4.
          val min = dependentVars.minOrNull() ?: 0
          val max = dependentVars.maxOrNull() ?: -1
          domStarts[i] = dom[perm[i]].firstVar + min
          domLengths[i] = max - min + 1
        }
        else -> {
          domStarts[i] = dom[perm[i]].firstVar
          domLengths[i] = info.bitLength
        }
      }
      // The value limit always comes from numOfAttributes, even when the bit range was narrowed.
      limits[i] = info.numOfAttributes
    }
    return DomainsInfo(domStarts, domLengths, perm, limits)
  }

  override fun getAllTuples(): Array<IntArray> = getAllTuples(-1)

  /**
   * numOfTuples = -1 means all tuples, and context domains are narrowed only when a limit is
   * given. getNTuples returns tuples in sorted-domain order, and applyInversePerm rewrites each
   * one in place back into the relation's domain order.
   */
  override fun getAllTuples(numOfTuples: Int): Array<IntArray> {
    val (domStarts, domLengths, perm, limits) = getDomainsInfo(domains, numOfTuples != -1)

    val result =
      root.getNTuples(bddManager, domStarts, domLengths, limits, numOfTuples)
    for (aResult in result) {
      SortedArrayHelper.applyInversePerm(aResult, perm)
    }
    return result
  }

  /**
   * The indices here are in relation order, because getAllTuples already undid the permutation.
   * The two BddNode marker values map to the shared completeSetAttribute and unlimitedSetAttribute
   * objects instead of being looked up in the symbol table.
   */
  override fun getAttributes(numOfTuples: Int, symbolTable: SymbolTable): Array<Array<Attribute>> {
    return getAllTuples(numOfTuples).map { tuple ->
      tuple.mapIndexed { domainIndex, attr ->
        when (attr) {
          BddNode.ATTR_UNLIMITED_SET -> unlimitedSetAttribute
          BddNode.ATTR_COMPLETE_SET -> completeSetAttribute
          else -> {
            val type = domains[domainIndex].type
            symbolTable.getAttribute(type, attr)
          }
        }
      }.toTypedArray()
    }.toTypedArray()
  }

  /**
   * getPossibleTuples yields, for each sorted position, the set of values that occur there, so
   * result[i] belongs to domains[perm[i]]. Each value is copied into destTable with a note naming
   * the source table and this relation.
   */
  override fun copyAttributes(relationName: String, sourceTable: SymbolTable, destTable: MutableSymbolTable) {
    val (domStarts, domLengths, perm, limits) = getDomainsInfo()

    val result = root.getPossibleTuples(bddManager, domStarts, domLengths, limits)
    for (i in perm.indices) {
      val type = domains[perm[i]].type
      for (attr in result[i]) {
        destTable.addAttribute(
          sourceTable.getAttribute(type, attr),
          type, "Migrated from", "$sourceTable ($relationName)"
        )
      }
    }
  }

  override fun getAttributes(symbolTable: SymbolTable): Array<Array<Attribute>> = getAttributes(-1, symbolTable)

  /**
   * Counts only the value combinations within each domain's numOfAttributes limit, using the full
   * bit ranges.
   */
  override fun getNumOfTuples(): Long {
    val (domStarts, domLengths, _, limits) = getDomainsInfo()
    return root.getNumOfTuples(bddManager, domStarts, domLengths, limits)
  }

  override fun getNumOfBDDNodes(): Long = root.countReachableNodes(bddManager)

  /**
   * applyPerm's return value is ignored, so values is reordered in place from relation order into
   * the ascending layout that domStarts and domLengths describe. The caller's array is left in
   * that permuted order.
   */
  override fun addTuple(values: IntArray): IRelation {
    val (domStarts, domLengths, perm) = getDomainsInfo()
    SortedArrayHelper.applyPerm(values, perm)
    return PlainRelation(relationsManager, root.addTuple(bddManager, domStarts, domLengths, values), domains)
  }

  override fun complement(cancellation: Cancellation): IRelation =
    PlainRelation(relationsManager, root.complement(bddManager, cancellation), domains)

  /**
   * Requires identical domain arrays and throws otherwise. The unsafe variants skip this check and
   * use the union of both domain arrays.
   */
  override fun intersect(relation: IRelation, cancellation: Cancellation): IRelation {
    if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-1"))
    }
    return PlainRelation(relationsManager,
                         root.intersect(bddManager, relation.root, cancellation),
                         domains)
  }

  /**
   * Example: domains [a, b] intersected with [b, c] give a relation over the union of both arrays.
   * The two roots are intersected directly because shared domains already use the same variables.
   */
  override fun unsafeIntersect(relation: IRelation, cancellation: Cancellation): IRelation {
    return PlainRelation(relationsManager, root.intersect(bddManager, (relation as PlainRelation).root, cancellation),
                         ArrayHelper.uniteArrays(domains, relation.domains, Domain::class.java))
  }

  override fun unite(relation: IRelation, cancellation: Cancellation): IRelation {
    if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-2"))
    }
    return PlainRelation(relationsManager,
                         root.unite(bddManager, relation.root, cancellation),
                         domains)
  }

  override fun unsafeUnite(relation: IRelation, cancellation: Cancellation): IRelation {
    return PlainRelation(relationsManager,
                         root.unite(bddManager, (relation as PlainRelation).root, cancellation),
                         ArrayHelper.uniteArrays(domains, relation.domains, Domain::class.java))
  }

  /**
   * Performs no domain check, and like the unsafe variants it keeps the union of both domain
   * arrays.
   */
  override fun subtract(relation: IRelation, cancellation: Cancellation): IRelation {
    return PlainRelation(
      relationsManager, root.subtract(bddManager, (relation as PlainRelation).root, cancellation),
      ArrayHelper.uniteArrays(domains, relation.domains, Domain::class.java))
  }

  /**
   * Quantifies out every bit of the domain, from firstVar through its bit length, and drops the
   * domain from the array.
   */
  override fun exists(index: Int, cancellation: Cancellation): IRelation {
    val domain = domains[index]
    val newDomains = ArrayHelper.deleteElement(domains, index, Domain::class.java)
    val newRoot = root.exists(
      bddManager, domain.firstVar, relationsManager.getBitLength(domain), cancellation
    )
    return PlainRelation(relationsManager, newRoot, newDomains)
  }

  /**
   * Throws when the domain is absent instead of silently returning the relation unchanged.
   */
  override fun exists(domain: Domain, cancellation: Cancellation): IRelation {
    val index = domains.indexOf(domain)
    if (index == -1) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-3"))
    }
    return exists(index, cancellation)
  }

  /**
   * Applies exists to every domain except the given one, looking up each index in the
   * progressively shrinking relation. If domain is not present at all, every domain is removed.
   * The intermediate relations are not killed here.
   */
  override fun select(domain: Domain, cancellation: Cancellation): IRelation {
    return domains.fold(this as IRelation) { relation, curDomain ->
      if (curDomain != domain) relation.exists(curDomain, cancellation)
      else relation
    }
  }

  /**
   * Moves the domain one bit at a time: it constrains old bit i to equal new bit i, then
   * quantifies out the old bit. This works even when the root tests variables lying between the
   * two domains. The iteration direction depends on how oldDomain compares with newDomain.
   */
  private fun renameSafe(oldDomain: Domain, newDomain: Domain, cancellation: Cancellation): BddNode {
    var result = root
    val range = 0 until relationsManager.getBitLength(oldDomain)
    for (i in if (oldDomain > newDomain) range else range.reversed()) {
      val pair = BddNode.makeEquals(bddManager, oldDomain.firstVar + i, newDomain.firstVar + i)
      result = result.intersect(bddManager, pair, cancellation)
      result = result.exists(bddManager, oldDomain.firstVar + i, cancellation)
    }
    return result
  }

  /**
   * The span computed next covers the variables the shift would pass over. If the new domain lies
   * after the old one, the span runs from the end of the old domain to the end of the new one.
   * Example: old firstVar 0 and new firstVar 8, both 4 bits, give firstVar 4 and length 8. If the
   * new domain lies before, the span runs from the new start up to the old start.
   */
  override fun rename(domainIndex: Int, newDomain: Domain, cancellation: Cancellation): IRelation {
    val oldDomain = domains[domainIndex]
    if (oldDomain.type != newDomain.type) throwException(Messages.getString(PlainRelation::class.java.name + "-4"))
    if (oldDomain == newDomain) return clone
    val newDomains = domains.clone()
    newDomains[domainIndex] = newDomain
    var firstVar = oldDomain.firstVar + relationsManager.getBitLength(oldDomain)
    var length = newDomain.firstVar + relationsManager.getBitLength(newDomain) -
      oldDomain.firstVar - relationsManager.getBitLength(oldDomain)
    if (oldDomain.firstVar > newDomain.firstVar) {
      firstVar = newDomain.firstVar
      length = oldDomain.firstVar - newDomain.firstVar
    }

    // If the root tests any variable in that span, a plain shift could collide with live
    // variables, so the bit-by-bit renameSafe is used. Otherwise root.rename shifts the domain's
    // bits by newDomain.firstVar minus oldDomain.firstVar.
    return if (root.testVars(bddManager, firstVar, length)) {
      PlainRelation(relationsManager, renameSafe(oldDomain, newDomain, cancellation), newDomains)
    } else PlainRelation(relationsManager,
                         root.rename(bddManager, oldDomain.firstVar, relationsManager.getBitLength(oldDomain),
                                     newDomain.firstVar - oldDomain.firstVar, cancellation), newDomains)
  }

  override fun rename(oldDomain: Domain, newDomain: Domain, cancellation: Cancellation): IRelation {
    val index = domains.indexOf(oldDomain)
    if (index == -1) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-5"))
    }
    return rename(index, newDomain, cancellation)
  }

  /**
   * Renames each domain positionally to newDomains[i]. If a target is currently held by another
   * position, a direct rename would merge two columns. Example: swapping [a, b] to [b, a] first
   * moves position 0 to a free temporary domain, renames position 1 to a, and the second loop then
   * moves the temporary to b.
   */
  override fun fastRename(newDomains: Array<Domain>, cancellation: Cancellation): IRelation {
    if (domains.size != newDomains.size) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-6"))
    }
    // check domain types
    for (i in domains.indices) {
      if (domains[i].type != newDomains[i].type) {
        throwException(Messages.getString(PlainRelation::class.java.name + "-6"))
      }
    }
    var result = this.clone
    val safeRename = BooleanArray(domains.size)
    for (i in domains.indices) {
      // Collects the same-typed domains currently in use at other positions. Together with every
      // target, these must be avoided when choosing a temporary.
      val set = HashSet<Domain>()
      safeRename[i] = false
      val newDomain = newDomains[i]
      for (j in domains.indices) {
        if (i != j) {
          // Reads from result rather than the original, so positions renamed earlier are seen
          // under their new names.
          val oldDomain = (result as PlainRelation).domains[j]
          // check new domain names
          if (oldDomain.type === newDomain.type) set.add(oldDomain)
          // check equality
          if (oldDomain == newDomain) safeRename[i] = true
        }
      }
      if (safeRename[i]) {
        set.addAll(newDomains)
        var j = 0
        // Scans the type's domains by order, getDomain(0), getDomain(1) and so on, until it finds
        // one that is not in the avoid set.
        while (true) {
          val domain = newDomain.type.getDomain(j)
          if (!set.contains(domain)) {
            val oldResult = result
            result = result.rename(i, domain, cancellation)
            oldResult.kill()
            break
          }
          j++
        }
      } else {
        val oldResult = result
        result = result.rename(i, newDomains[i], cancellation)
        oldResult.kill()
      }
    }
    // Second pass: moves every position parked on a temporary domain to its real target, now that
    // the earlier positions no longer hold it.
    for (i in domains.indices) {
      if (safeRename[i]) {
        val oldResult = result
        result = result.rename(i, newDomains[i], cancellation)
        oldResult.kill()
      }
    }
    return result
  }

  override fun migrate(sourceManager: IRelationsManager?,
                       destManager: IRelationsManager,
                       sourceTable: SymbolTable,
                       destTable: SymbolTable,
                       relationMode: Boolean,
                       cancellation: Cancellation): IRelation {
    // In relation mode the attributes are first mapped within the source manager, if one is given.
    // migrateRelation then copies the BDD into destManager and adjusts bit lengths, and a second
    // mapping runs in the destination manager.
    if (relationMode) {
      var sourceRelation = (if (sourceManager != null) {
        mapAttributes(destTable, sourceTable, cancellation, this, sourceManager)
      } else {
        this
      })
      sourceRelation = migrateRelation(sourceTable, destTable, destManager, cancellation, sourceRelation)

      return mapAttributes(destTable, sourceTable, cancellation, sourceRelation, sourceRelation.relationsManager)
    }
    else {
      // Otherwise the relation is rebuilt tuple by tuple. Each attribute is looked up by key in
      // destTable, and any tuple containing an attribute unknown there is dropped entirely.
      var result: IRelation = destManager.makeEmptyRelation(domainTypes)
      val attributes = getAttributes(sourceTable)
      for (attrs in attributes) {
        val mappedAttrs = attrs.mapIndexed { idx, attr ->
          val domainType = result.getDomainType(idx)
          destTable.getAttributeIntOrNull(domainType, attr.key)
        }
        if (mappedAttrs.all { it != null }) {
          result = result.addTuple(mappedAttrs.map { it!! }.toIntArray())
        }
      }
      return result
    }
  }

  /**
   * Intersects with the other relation and quantifies out the chosen domain's bits in one BDD
   * operation. The result's domains are the union of both arrays minus that domain.
   */
  override fun relprod(relation: IRelation, indexInLeft: Int, cancellation: Cancellation): IRelation {
    val firstVar = domains[indexInLeft].firstVar
    val length = relationsManager.getBitLength(domains[indexInLeft])
    var newDomains = ArrayHelper.uniteArrays(domains, (relation as PlainRelation).domains, Domain::class.java)
    newDomains = ArrayHelper.deleteElement(newDomains, domains[indexInLeft], Domain::class.java)
    return PlainRelation(relationsManager, root.relprod(bddManager, relation.root, firstVar, length, cancellation),
                         newDomains)
  }

  override fun relprod(relation: IRelation, domain: Domain, cancellation: Cancellation): IRelation {
    val index = domains.indexOf(domain)
    if (index == -1) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-7"))
    }
    return relprod(relation, index, cancellation)
  }

  /**
   * Every domain in doms must appear in the union of both domain arrays, or the method throws.
   * Each intermediate is killed once its successor exists, including the initial intersection.
   */
  fun relprod(relation: IRelation, doms: Array<Domain?>, cancellation: Cancellation): IRelation {
    var result = unsafeIntersect(relation, cancellation) as PlainRelation
    for (dom in doms) {
      val index = result.domains.indexOf(dom)
      if (index == -1) {
        throwException(Messages.getString(PlainRelation::class.java.name + "-8"))
      }
      val old = result
      result = result.exists(index, cancellation) as PlainRelation
      old.kill()
    }
    return result
  }

  /**
   * Keeps the tuples whose column index equals attribute and drops that column. Example: {(1,2),
   * (3,2), (4,5)} with project(1, 2) gives {(1), (3)}.
   */
  override fun project(index: Int, attribute: Int, cancellation: Cancellation): IRelation {
    val deletedDomain = relationsManager.makeSingleTuple(domains[index], attribute)
    val result = relprod(deletedDomain, index, cancellation)
    deletedDomain.kill()
    return result
  }

  /**
   * The split domain must be the greatest in the array; any domain comparing greater causes a
   * throw. Each node from root.disjoin is paired with the rest of the relation restricted to it
   * through relprod. That node also becomes a single-domain relation over domains[index].
   */
  override fun disjoin(index: Int, cancellation: Cancellation): List<Pair<IRelation, IRelation>> {
    for (domain in domains) {
      if (domain > domains[index]) {
        throwException(Messages.getString(PlainRelation::class.java.name + "-12"))
      }
    }

    val firstVar = domains[index].firstVar
    val length = relationsManager.getBitLength(domains[index])
    return root.disjoin(bddManager, firstVar).map { node ->
      val relprodRoot = root.relprod(bddManager, node, firstVar, length, cancellation)
      val relation = PlainRelation(relationsManager, relprodRoot, ArrayHelper.deleteElement(domains, index, Domain::class.java))
      val domainArr = arrayOf(domains[index])
      val domain = PlainRelation(relationsManager, node, domainArr).clone
      Pair<IRelation, IRelation>(relation, domain)
    }
  }

  override fun generateCondition(): Predicate {
    return root.generateCondition(bddManager)
  }

  /**
   * Only defined for two same-typed domains; any other shape throws. For each intermediate value
   * k, the method joins the predecessors of k with the successors of k and adds every such (x, y)
   * pair. Example: {(0,1), (1,2)} at k = 1 gives predecessors {0} and successors {2}, which adds
   * (0,2).
   */
  override fun transitiveClosure(cancellation: Cancellation): IRelation {
    if (domains.size == 2 && domains[0].type == domains[1].type) {
      var result = this.clone
      val n = relationsManager.symbolTable.getAttributesInfo(domains[0].type).numOfAttributes
      for (k in 0 until n) {
        cancellation.checkCancelled()
        // Projecting column 1 on k keeps column 0, the xs with (x, k). Projecting column 0 keeps
        // column 1, the ys with (k, y). Because these are different domains, unsafeIntersect forms
        // their cross product.
        val proj1 = result.project(1, k, cancellation)
        val proj2 = result.project(0, k, cancellation)
        val work = proj1.unsafeIntersect(proj2, cancellation)
        val oldResult = result
        result = result.unite(work, cancellation)
        proj1.kill()
        proj2.kill()
        work.kill()
        oldResult.kill()
      }
      return result
    }

    throwException(Messages.getString(PlainRelation::class.java.name + "-9"))
  }

  /**
   * Builds the ordering column in the type's special last domain using the unnarrowed layout of
   * the extended domain list. It then renames that column to the requested domain, so the result
   * carries it under domain.
   */
  override fun addOrder(domain: Domain, startingFrom: Int, max: Int, cancellation: Cancellation): IRelation {
    val orderDomain = domain.type.getSpecialLastDomain()
    val newDomains = ArrayHelper.uniteArrays(domains, arrayOf(orderDomain), Domain::class.java)
    val info = getDomainsInfo(newDomains, false)
    val ordered = PlainRelation(
      relationsManager,
      root.addOrder(bddManager, info.domStarts, info.domLengths, startingFrom, max),
      newDomains
    )
    val result = ordered.rename(orderDomain, domain, cancellation)
    ordered.kill()
    return result
  }

  /**
   * Returns the bit offsets, relative to firstVar, that the root tests. Example: a dependence on
   * firstVar + 1 and firstVar + 3 gives [1, 3].
   */
  override fun getVarsDependencies(index: Int): List<Int> {
    return (0 until relationsManager.getBitLength(domains[index]))
      .filter { j -> root.testVars(bddManager, domains[index].firstVar + j, 1) }
  }

  override fun makeMutableRelation(manager: IRelationsManager): IRelation =
    PlainRelation(manager as PlainRelationsManager, root, domains)

  /**
   * Different domain arrays are treated as an error rather than as inequality. Equal domains
   * reduce the comparison to the root nodes.
   */
  override fun equals(relation: IRelation): Boolean {
    if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-10"))
    }
    return root == relation.root
  }

  /**
   * Delegates to the IRelation overload for any PlainRelation, so its domain check applies here
   * too.
   */
  override fun equals(other: Any?): Boolean = other is PlainRelation && equals(other)

  /**
   * Combines the root and the domain contents, matching the two fields that equality examines.
   */
  override fun hashCode(): Int {
    var result = Objects.hash(root)
    result = 31 * result + domains.contentHashCode()
    return result
  }

  /**
   * Requires identical domains. The test is whether this root's set is a superset of the other's.
   */
  override fun contains(relation: IRelation, cancellation: Cancellation): Boolean {
    if (!ArrayHelper.equals(domains, (relation as PlainRelation).domains)) {
      throwException(Messages.getString(PlainRelation::class.java.name + "-11"))
    }
    return root.superset(bddManager, relation.root, cancellation)
  }

  /**
   * Only the zero node counts as empty; a root with no reachable tuples under the limits is not
   * checked.
   */
  override fun isEmpty(): Boolean = root == BddNode.zero

  override fun kill() {}

  /**
   * The format is the domain count, each domain, then only the root's id. The BDD nodes themselves
   * are not written, so load needs a manager in which that id denotes the same node.
   */
  override fun save(stream: DataOutput) {
    stream.writeInt(domains.size)
    for (domain in domains) {
      domain.save(stream)
    }
    stream.writeInt(root.id)
  }

  override fun debugView(): Any {
    return relationsManager.bddManager.debugView(root)
  }

  /**
   * Returning Nothing lets callers use this in expression position, as at the end of
   * transitiveClosure. The exception text includes the BddManager's string form.
   */
  private fun throwException(message: String): Nothing {
    throw DfaInternalException(bddManager.toString(), message)
  }

  /**
   * All four arrays are indexed by sorted position, and callers destructure them positionally in
   * this order.
   */
  private data class DomainsInfo(val domStarts: IntArray, val domLengths: IntArray, val perm: IntArray, val limits: IntArray)

  /**
   * For each sorted domain, computes the bit-length change between the source and destination
   * tables. Example: 3 bits in the source and 4 in the destination give a delta of 1. A non-zero
   * delta is allowed only when destTable is a SymbolTableWithDependencies. The root is then
   * rebuilt in destManager's BddManager.
   */
  private fun migrateRelation(sourceTable: SymbolTable,
                              destTable: SymbolTable,
                              destManager: IRelationsManager,
                              cancellation: Cancellation, relation: PlainRelation): PlainRelation {
    val (domStarts, domLengths, perm) = getDomainsInfo()
    val domLengthDeltas = IntArray(domains.size)
    for (i in domains.indices) {
      val type: DomainType = domains[perm[i]].type
      val sourceInfo = sourceTable.getAttributesInfo(type)
      val destInfo = destTable.getAttributesInfo(type)
      domLengthDeltas[i] = destInfo.bitLength - sourceInfo.bitLength

      if (destTable !is SymbolTableWithDependencies) {
        if (domLengthDeltas[i] != 0) {
          throwException("Extending domains in non-local mode")
        }
      }
    }
    val migratedNode = relation.root.migrate(relation.bddManager, destManager.bddManager, domStarts, domLengths, domLengthDeltas, cancellation)
    return PlainRelation(destManager as PlainRelationsManager, migratedNode, domains)
  }

  /**
   * For each non-integer domain type whose attribute map lives in the given manager, every column
   * of that type is rewritten through the map. Position 0 of the map is joined with the column's
   * values, and position 1 supplies the replacement.
   */
  private fun mapAttributes(destTable: SymbolTable,
                            sourceTable: SymbolTable,
                            cancellation: Cancellation,
                            relation: PlainRelation,
                            relationsManager: IRelationsManager): PlainRelation {
    var sourceRelation = relation.makeMutableRelation(relationsManager)
    for (domainType in domains.map { it.type }.toSet()) {
      val attributesMap =
        (destTable as? SymbolTableWithDependencies)?.getAttributesMap(sourceTable, domainType)
      if (!domainType.isIntegerType && attributesMap != null && (attributesMap as PlainRelation).relationsManager == relationsManager) {
        val srcDomains = relation.domains.filter { it.type == domainType }
        // The temporary domains start just above the highest source domain of this type. Example:
        // source domains of order 0 and 2 use temporaries of order 3 and 4.
        val destDomainsStartIndex = domainType.getDomainOrder(srcDomains.max()) + 1
        val destDomains = srcDomains.indices.map { i ->
          domainType.getDomain(destDomainsStartIndex + i)
        }
        // Columns are processed from highest to lowest, and each relprod removes srcDomain while
        // leaving its mapped values in the temporary domain. The sortedness check guarantees that
        // the temporaries stay above every source domain.
        for ((index, srcDomain) in srcDomains.withIndex().reversed()) {
          if (index > 0 && (srcDomains[index - 1] > srcDomains[index])) {
            throwException("Domains are not sorted")
          }
          val destDomain = destDomains[index]
          val mapper = attributesMap.rename(1, destDomain, cancellation).rename(0, srcDomain, cancellation)
          sourceRelation = sourceRelation.relprod(mapper, srcDomain, cancellation) as PlainRelation
        }
        // Moves each mapped column from its temporary domain back to its source domain name.
        for ((index, srcDomain) in srcDomains.withIndex()) {
          sourceRelation = sourceRelation.rename(destDomains[index], srcDomain, cancellation)
        }
      }
    }
    // The renames and relprods can change the array order, so the original domain order is
    // restored.
    return sourceRelation.reorderDomains(relation.domains) as PlainRelation
  }

  companion object {
    private val LOG = Logger.getInstance(PlainRelation::class.java)

    /**
     * These shared marker attributes stand for the BddNode set markers that getAttributes
     * converts.
     */
    val completeSetAttribute: Attribute = Attribute("*")
    val unlimitedSetAttribute: Attribute = Attribute("--*--")

    /**
     * Reads the format written by save: the domain count, the domains, then a root id that is
     * wrapped directly as a BddNode.
     */
    fun load(typeManager: DomainTypeManager, relationsManager: PlainRelationsManager, stream: DataInput): IImmutableRelation {
      val domainsCnt = stream.readInt()
      val domains = Array(domainsCnt) {
        Domain.load(typeManager, stream)
      }
      val root = BddNode(stream.readInt())
      return PlainRelation(relationsManager, root, domains)
    }
  }
}
