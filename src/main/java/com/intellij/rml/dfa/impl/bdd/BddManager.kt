package com.intellij.rml.dfa.impl.bdd

import com.intellij.rml.dfa.utils.Cancellation

/** When set, BDD operations count their steps in [BddManager._operationsCnt]. */
const val BDD_STAT_COUNTERS_ENABLED: Boolean = true

/**
 * Owns a set of BDD nodes. Each (variable, low, high) triple is stored once, so within one manager equal
 * functions are the same [BddNode]. Nodes are never freed, so node ids and cached results stay valid.
 *
 * @param cacheBits every operation cache holds 2^cacheBits results
 */
class BddManager(cacheBits: Int = 16) {
  val nodeDataStorage: BddNodeDataStorage = BddNodeDataStorage()

  /** Recursive steps run by operations on this manager (counted when [BDD_STAT_COUNTERS_ENABLED]). */
  var _operationsCnt: Long = 0

  val opComplementCache: BddOpCache = BddOpCache(this, cacheBits)
  val opUniteCache: BddOpCache = BddOpCache(this, cacheBits)
  val opSubCache: BddOpCache = BddOpCache(this, cacheBits)
  val opIntersectCache: BddOpCache = BddOpCache(this, cacheBits)
  val opExistsVarCache: BddOpCache = BddOpCache(this, cacheBits)
  val opExistsCache: BddOpCache = BddOpCache(this, cacheBits)
  val opRenameCache: BddOpCache = BddOpCache(this, cacheBits)
  val opRelprodCache: BddOpCache = BddOpCache(this, cacheBits)
  val opSupersetCache: BddOpCache = BddOpCache(this, cacheBits)

  // Open addressing over node ids, keyed by (variable, low, high). Id 0 is the terminal zero, never stored here,
  // so 0 marks a free slot. The table is kept at most half full.
  private var uniqueTable = IntArray(2048)

  /**
   * The node testing [variable] with the given edges. A node whose edges agree tests nothing, so [low] is given.
   */
  fun lookupNode(variable: Int, low: BddNode, high: BddNode): BddNode {
    // A test whose two edges agree is never stored, which keeps one node per function.
    if (low == high) return low
    val storage = nodeDataStorage
    // The size starts at 2048 and only doubles, so it is always a power of two and masking takes
    // the place of modulo.
    val mask = uniqueTable.size - 1
    var slot = hash(variable, low.id, high.id) and mask
    while (true) {
      val id = uniqueTable[slot]
      if (id == 0) break
      // An existing triple is returned as is, so equal functions share one id.
      if (storage.matches(id, variable, low.id, high.id)) return BddNode(id)
      slot = (slot + 1) and mask
    }
    // No slot matched, so the new node takes the free slot where probing stopped.
    val node = storage.add(variable, low.id, high.id)
    uniqueTable[slot] = node.id
    // Growing after each insert keeps the table at most half full, so probing always reaches a
    // free slot. With 1025 nodes (terminals included), 2050 > 2048 and the table doubles to 4096.
    if (storage.size * 2 > uniqueTable.size) growUniqueTable()
    return node
  }

  private fun growUniqueTable() {
    val storage = nodeDataStorage
    uniqueTable = IntArray(uniqueTable.size * 2)
    val mask = uniqueTable.size - 1
    // Ids 0 and 1 are terminals and are never in the table. Every other node is placed again under
    // the wider mask.
    for (id in 2 until storage.size) {
      val (variable, low, high) = storage.dereferenceNodeData(BddNode(id))
      var slot = hash(variable, low.id, high.id) and mask
      // Triples are unique, so nothing can match here; only a free slot is looked for.
      while (uniqueTable[slot] != 0) slot = (slot + 1) and mask
      uniqueTable[slot] = id
    }
  }

  /** The nodes reachable from [node], root first, one line each: `[id] v<variable> ? <high> : <low>`. */
  fun debugView(node: BddNode): Any {
    val markSet = BddMarkSet(node)
    val lines = ArrayList<String>()
    // The walk is recursive, so stack depth grows with the number of variables along a path.
    fun visit(n: BddNode) {
      if (markSet.markSeen(n)) return
      val (variable, low, high) = nodeDataStorage.dereferenceNodeData(n)
      lines.add("$n v$variable ? $high : $low")
      visit(high)
      visit(low)
    }
    // Terminals are marked seen from the start and would print nothing, so they are rendered
    // directly.
    if (node == BddNode.zero || node == BddNode.one) return node.toString()
    visit(node)
    return lines.joinToString("\n")
  }

  override fun toString(): String = "BddManager(${nodeDataStorage.size} nodes)"

  internal companion object {
    fun hash(a: Int, b: Int, c: Int): Int {
      // Each operand gets its own odd multiplier, so swapping operands changes the hash. The shift
      // folds high bits into the low bits the mask keeps.
      val h = (a * 0x9E3779B1.toInt()) xor (b * 0x85EBCA77.toInt()) xor (c * 0xC2B2AE3D.toInt())
      return h xor (h ushr 15)
    }
  }
}

/**
 * Remembers results of one BDD operation, keyed by its operands. A slot holds one entry; a new entry replaces the
 * one in its slot, so a result may be computed again but is never wrong for its key.
 */
class BddOpCache internal constructor(private val manager: BddManager, bits: Int) {
  private val mask = (1 shl bits) - 1
  /**
   * Each slot owns four key ints at slot * 4 through slot * 4 + 3. With 16 bits that is 65536
   * slots and 262144 ints.
   */
  private val keys = IntArray(4 shl bits)
  /**
   * -1 marks an empty slot because node ids are never negative.
   */
  private val results = IntArray(1 shl bits) { -1 }

  fun getOrCompute(node: BddNode, arg1: Int, arg2: Int, cancellation: Cancellation, compute: () -> BddNode): BddNode =
    getOrCompute(node.id, arg1, arg2, 0, cancellation, compute)

  fun getOrCompute(node: BddNode, arg1: Int, arg2: Int, arg3: Int, cancellation: Cancellation,
                   compute: () -> BddNode): BddNode =
    getOrCompute(node.id, arg1, arg2, arg3, cancellation, compute)

  fun getOrCompute(node: BddNode, other: BddNode, cancellation: Cancellation, compute: () -> BddNode): BddNode =
    getOrCompute(node.id, other.id, 0, 0, cancellation, compute)

  fun getOrCompute(node: BddNode, other: BddNode, arg1: Int, arg2: Int, cancellation: Cancellation,
                   compute: () -> BddNode): BddNode =
    getOrCompute(node.id, other.id, arg1, arg2, cancellation, compute)

  private fun getOrCompute(k1: Int, k2: Int, k3: Int, k4: Int, cancellation: Cancellation,
                           compute: () -> BddNode): BddNode {
    // The last two keys are folded into one hash input, but all four are compared. A fold
    // collision only costs a miss.
    val slot = BddManager.hash(k1, k2, k3 * 31 + k4) and mask
    val at = slot * 4
    if (results[slot] >= 0 && keys[at] == k1 && keys[at + 1] == k2 && keys[at + 2] == k3 && keys[at + 3] == k4) {
      return BddNode(results[slot])
    }
    // Cancellation and counting happen only on a miss, before the real work.
    cancellation.checkCancelled()
    if (BDD_STAT_COUNTERS_ENABLED) manager._operationsCnt++
    val result = compute()
    // Keys are written after compute. A nested call may have filled this slot in the meantime;
    // this write replaces it.
    keys[at] = k1
    keys[at + 1] = k2
    keys[at + 2] = k3
    keys[at + 3] = k4
    results[slot] = result.id
    return result
  }
}
