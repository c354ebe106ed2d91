/*
 * Represents binary decision diagram nodes as plain integer ids and provides set operations,
 * quantification, renaming and tuple encoding on them. Each public method reads the manager's node
 * storage once and passes it to a private recursive twin. That twin reads a node's (variable, low,
 * high) triple from the storage and builds results through the manager's lookupNode and
 * per-operation caches. Variables with smaller numbers sit closer to the root, and many shortcuts
 * depend on that order. Tuple methods treat variables as attributes: attribute i spans starts[i]
 * to starts[i] + lengths[i] - 1, with the most significant bit first.
 */
package com.intellij.rml.dfa.impl.bdd

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.impl.BDDException
import com.intellij.rml.dfa.impl.ui.Messages
import com.intellij.rml.dfa.utils.Cancellation

/**
 * A node holds only an id, and equality compares ids. Its variable and children live in the
 * storage of the BddManager that built it, so every call must receive that same manager.
 */
@JvmInline
value class BddNode(val id: Int) {

  override fun toString(): String {
    return "[$id]"
  }

  /**
   * Each public method below reads m.nodeDataStorage once and passes it down, so the recursive
   * private versions reuse one storage reference instead of reading it from m at every step.
   */
  fun complement(m: BddManager, cancellation: Cancellation): BddNode =
    complement(m, m.nodeDataStorage, cancellation)

  fun unite(m: BddManager, node: BddNode, cancellation: Cancellation): BddNode =
    unite(m, m.nodeDataStorage, node, cancellation)

  fun subtract(m: BddManager, node: BddNode, cancellation: Cancellation): BddNode =
    subtract(m, m.nodeDataStorage, node, cancellation)

  fun intersect(m: BddManager, node: BddNode, cancellation: Cancellation): BddNode =
    intersect(m, m.nodeDataStorage, node, cancellation)

  fun exists(m: BddManager, delVar: Int, cancellation: Cancellation): BddNode =
    exists(m, m.nodeDataStorage, delVar, cancellation)

  fun exists(m: BddManager, firstVar: Int, length: Int, cancellation: Cancellation): BddNode =
    exists(m, m.nodeDataStorage, firstVar, length, cancellation)

  fun testVars(m: BddManager, firstVar: Int, length: Int): Boolean =
    testVars(m.nodeDataStorage, firstVar, length)

  fun rename(m: BddManager, firstVar: Int, length: Int, varOffset: Int, cancellation: Cancellation): BddNode =
    rename(m, m.nodeDataStorage, firstVar, length, varOffset, cancellation)

  fun relprod(m: BddManager, node: BddNode, firstVar: Int, length: Int, cancellation: Cancellation): BddNode =
    relprod(m, m.nodeDataStorage, node, firstVar, length, cancellation)

  fun disjoin(m: BddManager, variable: Int): List<BddNode> =
    disjoin(m.nodeDataStorage, variable)

  fun generateCondition(m: BddManager): Predicate =
    generateCondition(m.nodeDataStorage)

  fun superset(m: BddManager, node: BddNode, cancellation: Cancellation): Boolean =
    superset(m, m.nodeDataStorage, node, cancellation)

  fun addTuple(m: BddManager, starts: IntArray, lengths: IntArray, values: IntArray): BddNode =
    addTuple(m, m.nodeDataStorage, starts, lengths, values)

  fun getNTuples(m: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray, n: Int): Array<IntArray> =
    getNTuples(m.nodeDataStorage, starts, lengths, limits, n)

  fun getPossibleTuples(m: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray): Array<IntArray> =
    getPossibleTuples(m.nodeDataStorage, starts, lengths, limits)

  fun getNumOfTuples(m: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray): Long =
    getNumOfTuples(m.nodeDataStorage, starts, lengths, limits)

  fun countReachableNodes(m: BddManager): Long =
    countReachableNodes(m.nodeDataStorage)

  fun addOrder(m: BddManager, starts: IntArray, lengths: IntArray, startingFrom: Int, max: Int): BddNode =
    addOrder(m, m.nodeDataStorage, starts, lengths, startingFrom, max)

  fun migrate(m: BddManager, newManager: BddManager, starts: IntArray, lengths: IntArray, lengthDeltas: IntArray,
              cancellation: Cancellation): BddNode =
    migrate(m, m.nodeDataStorage, newManager, starts, lengths, lengthDeltas, cancellation)

  /**
   * Callers destructure the result as (variable, low, high).
   */
  private fun data(storage: BddNodeDataStorage): BddNodeData = storage.dereferenceNodeData(this)

  /**
   * Negation: the two terminals swap, and any other node is rebuilt on the same variable with both
   * children negated. The cache key fills its two unused slots with 0, and the lambda computes the
   * result when getOrCompute has none stored.
   */
  private fun complement(m: BddManager, storage: BddNodeDataStorage, cancellation: Cancellation): BddNode {
    if (this == zero) return one
    if (this == one) return zero
    return m.opComplementCache.getOrCompute(this, 0, 0, cancellation) {
      val (thisVar, thisLow, thisHigh) = data(storage)
      val low = thisLow.complement(m, storage, cancellation)
      val high = thisHigh.complement(m, storage, cancellation)
      m.lookupNode(thisVar, low, high)
    }
  }

  /**
   * Union (logical or). The shortcuts settle terminal and identical operands before the cache is
   * consulted. Otherwise the operand with the smaller top variable is split on it. Under the
   * variable order the other operand could only test that variable at its root, so it is passed
   * whole to both branches. Example: if this tests variable 2 and node tests variable 5, the
   * result tests variable 2 with low = thisLow unite node and high = thisHigh unite node.
   */
  private fun unite(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): BddNode {
    if (this == one || node == one) return one
    if (this == zero) return node
    if (node == zero) return this
    if (node == this) return this
    return m.opUniteCache.getOrCompute(this, node, cancellation) {
      val (thisVar, thisLow, thisHigh) = data(storage)
      val (nodeVar, nodeLow, nodeHigh) = node.data(storage)
      if (thisVar < nodeVar) {
        val low = thisLow.unite(m, storage, node, cancellation)
        val high = thisHigh.unite(m, storage, node, cancellation)
        m.lookupNode(thisVar, low, high)
      }
      else if (thisVar == nodeVar) {
        val low = thisLow.unite(m, storage, nodeLow, cancellation)
        val high = thisHigh.unite(m, storage, nodeHigh, cancellation)
        m.lookupNode(thisVar, low, high)
      }
      else {
        val low = unite(m, storage, nodeLow, cancellation)
        val high = unite(m, storage, nodeHigh, cancellation)
        m.lookupNode(nodeVar, low, high)
      }
    }
  }

  /**
   * Set difference, this and not node. When this is one, the result is the complement of node.
   * Splitting works as in unite: when node tests the smaller variable, this is subtracted by each
   * of node's children, and the result tests node's variable.
   */
  private fun subtract(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): BddNode {
    if (this == zero || node == one) return zero
    if (this == node) return zero
    if (this == one) return node.complement(m, storage, cancellation)
    if (node == zero) return this
    return m.opSubCache.getOrCompute(this, node, cancellation) {
      val (nodeVar, nodeLow, nodeHigh) = node.data(storage)
      val (thisVar, thisLow, thisHigh) = data(storage)
      if (thisVar < nodeVar) {
        val low = thisLow.subtract(m, storage, node, cancellation)
        val high = thisHigh.subtract(m, storage, node, cancellation)
        m.lookupNode(thisVar, low, high)
      }
      else if (thisVar == nodeVar) {
        val low = thisLow.subtract(m, storage, nodeLow, cancellation)
        val high = thisHigh.subtract(m, storage, nodeHigh, cancellation)
        m.lookupNode(thisVar, low, high)
      }
      else {
        val low = subtract(m, storage, nodeLow, cancellation)
        val high = subtract(m, storage, nodeHigh, cancellation)
        m.lookupNode(nodeVar, low, high)
      }
    }
  }

  /**
   * Intersection (logical and), with the same split on the smaller top variable as unite. Zero on
   * either side ends the walk at once, and one leaves the other operand unchanged.
   */
  private fun intersect(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): BddNode {
    if (this == zero || node == zero) return zero
    if (this == one) return node
    if (node == one) return this
    if (node == this) return this
    return m.opIntersectCache.getOrCompute(this, node, cancellation) {
      val (thisVar, thisLow, thisHigh) = data(storage)
      val (nodeVar, nodeLow, nodeHigh) = node.data(storage)
      if (thisVar < nodeVar) {
        val low = thisLow.intersect(m, storage, node, cancellation)
        val high = thisHigh.intersect(m, storage, node, cancellation)
        m.lookupNode(thisVar, low, high)
      }
      else if (thisVar == nodeVar) {
        val low = thisLow.intersect(m, storage, nodeLow, cancellation)
        val high = thisHigh.intersect(m, storage, nodeHigh, cancellation)
        m.lookupNode(thisVar, low, high)
      }
      else {
        val low = intersect(m, storage, nodeLow, cancellation)
        val high = intersect(m, storage, nodeHigh, cancellation)
        m.lookupNode(nodeVar, low, high)
      }
    }
  }

  /**
   * Removes delVar by existential quantification. A terminal, or a node whose top variable is
   * already past delVar, cannot test delVar under the variable order, so it is returned as is. At
   * delVar the two children are united. Above it, the result is cached under (this, delVar) and
   * rebuilt from both quantified children. Example: node(var 3, zero, one) with delVar 3 gives
   * zero unite one, which is one.
   */
  private fun exists(m: BddManager, storage: BddNodeDataStorage, delVar: Int, cancellation: Cancellation): BddNode {
    if (isTerminal()) return this
    val (nodeVar, nodeLow, nodeHigh) = data(storage)
    if (nodeVar > delVar) return this
    if (nodeVar == delVar) return nodeLow.unite(m, storage, nodeHigh, cancellation)
    return m.opExistsVarCache.getOrCompute(this, delVar, 0, cancellation) {
      val low = nodeLow.exists(m, storage, delVar, cancellation)
      val high = nodeHigh.exists(m, storage, delVar, cancellation)
      m.lookupNode(nodeVar, low, high)
    }
  }

  /**
   * Quantifies away every variable in [firstVar, firstVar + length). A node that tests a variable
   * at or past the end is returned unchanged, because nothing below it is in range. Nodes before
   * the range are kept and rebuilt. A node inside the range is dropped, and its two quantified
   * children are united. Example: firstVar 4 with length 2 removes tests of variables 4 and 5 but
   * keeps tests of 3 and 6.
   */
  private fun exists(m: BddManager, storage: BddNodeDataStorage, firstVar: Int, length: Int, cancellation: Cancellation): BddNode {
    if (isTerminal()) return this
    val (nodeVar, nodeLow, nodeHigh) = data(storage)
    if (nodeVar >= firstVar + length) return this
    return m.opExistsCache.getOrCompute(this, firstVar, length, cancellation) {
      if (nodeVar < firstVar) {
        val low = nodeLow.exists(m, storage, firstVar, length, cancellation)
        val high = nodeHigh.exists(m, storage, firstVar, length, cancellation)
        m.lookupNode(nodeVar, low, high)
      }
      else {
        val lowExists = nodeLow.exists(m, storage, firstVar, length, cancellation)
        val highExists = nodeHigh.exists(m, storage, firstVar, length, cancellation)
        lowExists.unite(m, m.nodeDataStorage, highExists, cancellation)
      }
    }
  }

  // true if some reachable node tests a variable in [firstVar, firstVar + length)
  private fun doTestVars(storage: BddNodeDataStorage, markSet: BddMarkSet, firstVar: Int, length: Int): Boolean {
    if (isTerminal()) return false
    // A node visited before must have returned false, because a true result ends the whole walk,
    // so a repeat visit can return false at once.
    if (markSet.markSeen(this)) return false
    val (nodeVar, nodeLow, nodeHigh) = data(storage)
    // Because of the variable order, nothing below a node past the range can be inside it.
    if (nodeVar >= firstVar + length) return false
    if (nodeVar >= firstVar) return true
    return nodeLow.doTestVars(storage, markSet, firstVar, length) ||
           nodeHigh.doTestVars(storage, markSet, firstVar, length)
  }

  /**
   * Each query uses a fresh mark set built from this root.
   */
  private fun testVars(storage: BddNodeDataStorage, firstVar: Int, length: Int): Boolean {
    val markSet = BddMarkSet(this)
    return doTestVars(storage, markSet, firstVar, length)
  }

  /**
   * Shifts each variable in [firstVar, firstVar + length) by varOffset and leaves all other
   * variables alone. The cache key includes firstVar, varOffset and length, which keeps different
   * renamings of one node apart. Renamed nodes go to lookupNode with the shifted variable, and
   * nothing is reordered here, so the offset must keep the variable order valid. Example: firstVar
   * 8, length 4 and varOffset -4 turn a test of variable 9 into a test of variable 5.
   */
  private fun rename(m: BddManager, storage: BddNodeDataStorage, firstVar: Int, length: Int, varOffset: Int,
                     cancellation: Cancellation): BddNode {
    if (isTerminal()) return this
    val (nodeVar, nodeLow, nodeHigh) = data(storage)
    if (nodeVar >= firstVar + length) return this
    return m.opRenameCache.getOrCompute(this, firstVar, varOffset, length, cancellation) {
      if (nodeVar < firstVar) {
        val low = nodeLow.rename(m, storage, firstVar, length, varOffset, cancellation)
        val high = nodeHigh.rename(m, storage, firstVar, length, varOffset, cancellation)
        m.lookupNode(nodeVar, low, high)
      }
      else {
        val low = nodeLow.rename(m, storage, firstVar, length, varOffset, cancellation)
        val high = nodeHigh.rename(m, storage, firstVar, length, varOffset, cancellation)
        m.lookupNode(nodeVar + varOffset, low, high)
      }
    }
  }

  /**
   * Relational product: intersects this and node, then quantifies away the variables in [firstVar,
   * firstVar + length), all in one recursion instead of calling intersect and then exists. When
   * one operand is one, only quantification of the other operand remains.
   */
  private fun relprod(m: BddManager, storage: BddNodeDataStorage, node: BddNode, firstVar: Int, length: Int,
                      cancellation: Cancellation): BddNode {
    if (this == zero || node == zero) return zero
    if (this == one && node == one) return one
    if (this == one) return node.exists(m, storage, firstVar, length, cancellation)
    if (node == one) return exists(m, storage, firstVar, length, cancellation)
    return m.opRelprodCache.getOrCompute(this, node, firstVar, length, cancellation) {
      val (thisNodeVar, thisNodeLow, thisNodeHigh) = data(storage)
      val (nodeVar, nodeLow, nodeHigh) = node.data(storage)

      // This tests the smaller variable, so node does not test it. If the variable is in range, it
      // is removed by uniting this's children and recursing on that union. Otherwise the result
      // keeps a test of the variable, with both branches paired with node.
      if (thisNodeVar < nodeVar) {
        if (thisNodeVar >= firstVar && thisNodeVar < firstVar + length) {
          val low = thisNodeLow.unite(m, storage, thisNodeHigh, cancellation)
          low.relprod(m, m.nodeDataStorage, node, firstVar, length, cancellation)
        }
        else {
          val low = thisNodeLow.relprod(m, storage, node, firstVar, length, cancellation)
          val high = thisNodeHigh.relprod(m, storage, node, firstVar, length, cancellation)
          m.lookupNode(thisNodeVar, low, high)
        }
      }
      else if (thisNodeVar == nodeVar) {
        // Both operands test the variable, so low is paired with low and high with high. The two
        // results are united when the variable is quantified; otherwise the test is kept. Example:
        // with firstVar 0, length 4 and both operands at variable 2, the result is low unite high.
        val low = thisNodeLow.relprod(m, storage, nodeLow, firstVar, length, cancellation)
        val high = thisNodeHigh.relprod(m, storage, nodeHigh, firstVar, length, cancellation)
        if (thisNodeVar >= firstVar && thisNodeVar < firstVar + length) {
          low.unite(m, m.nodeDataStorage, high, cancellation)
        }
        else m.lookupNode(thisNodeVar, low, high)
      }
      else {
        // Mirror of the first case: node tests the smaller variable, and the united children are
        // then paired with this.
        if (nodeVar >= firstVar && nodeVar < firstVar + length) {
          val low = nodeLow.unite(m, storage, nodeHigh, cancellation)
          low.relprod(m, m.nodeDataStorage, this, firstVar, length, cancellation)
        }
        else {
          val low = nodeLow.relprod(m, storage, this, firstVar, length, cancellation)
          val high = nodeHigh.relprod(m, storage, this, firstVar, length, cancellation)
          m.lookupNode(nodeVar, low, high)
        }
      }
    }
  }

  /**
   * Cuts the diagram at splitVar. Returns each distinct node that is reached first at a variable
   * at or past splitVar, in the order the low-first walk finds them, followed by one if some path
   * reaches the one terminal above the cut.
   */
  private fun disjoin(storage: BddNodeDataStorage, variable: Int): List<BddNode> {
    val vector = ArrayList<BddNode>()
    // Ref lets the recursive walk report back that it met the one terminal.
    val terminalOne = Ref.create(false)
    val markSet = BddMarkSet(this)

    collectDisjoin(storage, markSet, variable, vector, terminalOne)

    if (terminalOne.get()) {
      vector.add(one)
    }

    return vector
  }

  private fun collectDisjoin(storage: BddNodeDataStorage, markSet: BddMarkSet, splitVar: Int,
                             list: MutableList<BddNode>, hasOne: Ref<Boolean>) {
    // The one terminal is flagged before the mark check, so the flag is set however often it is
    // reached, and disjoin appends one only once.
    if (this == one) hasOne.set(true)
    // A node already visited, whether it was listed or walked through, is skipped, so the list has
    // no duplicates.
    if (markSet.markSeen(this)) return

    val (nodeVar, nodeLow, nodeHigh) = data(storage)

    if (nodeVar < splitVar) {
      nodeLow.collectDisjoin(storage, markSet, splitVar, list, hasOne)
      nodeHigh.collectDisjoin(storage, markSet, splitVar, list, hasOne)
    }
    else {
      list.add(this)
    }
  }

  /**
   * Turns the diagram into a Predicate tree by expanding each node on its variable, using the
   * shorter And or Or forms when a child is a terminal. Var(v, false) is used where the node means
   * v is 1, and Var(v, true) where it means v is 0. Shared sub-diagrams are converted once for
   * each path that reaches them, so the tree can be larger than the diagram.
   */
  private fun generateCondition(storage: BddNodeDataStorage): Predicate {
    if (this == one) return Predicate.ConstTrue
    if (this == zero) return Predicate.ConstFalse

    val (nodeVar, nodeLow, nodeHigh) = data(storage)

    return if (nodeLow == zero) {
      if (nodeHigh == one) Predicate.Var(nodeVar, false)
      else Predicate.And(Predicate.Var(nodeVar, false), nodeHigh.generateCondition(storage))
    }
    else if (nodeLow == one) {
      // With low one, the node means (not v) or (v and high), which reduces to (not v) or high; if
      // high is also zero, it is just not v.
      if (nodeHigh == zero) Predicate.Var(nodeVar, true)
      else Predicate.Or(Predicate.Var(nodeVar, true), nodeHigh.generateCondition(storage))
    }
    else {
      // With a non-terminal low: a zero high leaves (not v) and low, a one high gives v or low,
      // and otherwise If receives the high result before the low one.
      if (nodeHigh == zero) Predicate.And(Predicate.Var(nodeVar, true), nodeLow.generateCondition(storage))
      else if (nodeHigh == one) Predicate.Or(Predicate.Var(nodeVar, false), nodeLow.generateCondition(storage))
      else Predicate.If(nodeVar, nodeHigh.generateCondition(storage), nodeLow.generateCondition(storage))
    }
  }

  /**
   * True when every assignment in node is also in this, that is, when node implies this. The five
   * shortcuts settle all terminal and equal cases in order, each assuming the earlier ones failed.
   * So this is zero only when node is non-zero, and node is one only when this is not one.
   */
  private fun superset(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): Boolean {
    if (this == one) return true
    if (node == zero) return true
    if (this == node) return true
    if (this == zero) return false
    if (node == one) return false
    val result = m.opSupersetCache.getOrCompute(this, node, cancellation) {
      val (thisVar, thisLow, thisHigh) = data(storage)
      val (nodeVar, nodeLow, nodeHigh) = node.data(storage)
      // Splits on the smaller top variable as in intersect. Both halves must hold, and && skips
      // the second half once the first fails.
      val isSuperset = if (thisVar < nodeVar) {
        thisLow.superset(m, storage, node, cancellation) && thisHigh.superset(m, storage, node, cancellation)
      }
      else if (thisVar == nodeVar) {
        thisLow.superset(m, storage, nodeLow, cancellation) && thisHigh.superset(m, storage, nodeHigh, cancellation)
      }
      else superset(m, storage, nodeLow, cancellation) && superset(m, storage, nodeHigh, cancellation)
      // The cache stores BddNode values, so the answer is kept as one or zero and turned back into
      // a Boolean below.
      if (isSuperset) one else zero
    }
    return result != zero
  }

  /**
   * Adds one tuple to the set. values[i] is written into the variables of attribute i, with the
   * most significant bit at starts[i]. Example: starts [4], lengths [3] and values [5] set
   * variable 4 to 1, variable 5 to 0 and variable 6 to 1, since the bit tested for curVar is 1 shl
   * (4 + 3 - (curVar + 1)).
   */
  private fun addTuple(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray,
                       values: IntArray): BddNode =
    addTuple(m, storage, starts, lengths, values, 0, starts[0])

  private fun addTuple(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray,
                       values: IntArray, index: Int, curVar: Int): BddNode {
    // One already holds every tuple. Reaching the end of the attributes means the whole tuple
    // matched, so that path becomes one.
    if (this == one) return one
    if (index == starts.size) return one
    // Variables between attributes are skipped and stay untested on the new path.
    if (curVar >= starts[index] + lengths[index]) return addTuple(m, storage, starts, lengths, values, index + 1, curVar)
    if (curVar < starts[index]) return addTuple(m, storage, starts, lengths, values, index, starts[index])

    // Below zero the tuple is new on this path, so a chain of single-variable nodes is built. A
    // set bit goes on the high branch with zero as low, and a clear bit goes on the low branch
    // with zero as high.
    if (this == zero) {
      val result = addTuple(m, storage, starts, lengths, values, index, curVar + 1)
      return if (values[index] and (1 shl starts[index] + lengths[index] - (curVar + 1)) != 0) {
        m.lookupNode(curVar, this, result)
      }
      else {
        m.lookupNode(curVar, result, this)
      }
    }

    val (nodeVar, nodeLow, nodeHigh) = data(storage)

    // A node that tests a variable before curVar stands for both values of that variable, so the
    // tuple is added to both children.
    return if (nodeVar < curVar) {
      val low = nodeLow.addTuple(m, storage, starts, lengths, values, index, curVar)
      val high = nodeHigh.addTuple(m, storage, starts, lengths, values, index, curVar)
      m.lookupNode(nodeVar, low, high)
    }
    else if (values[index] and (1 shl starts[index] + lengths[index] - (curVar + 1)) != 0) {
      if (nodeVar == curVar) {
        val high = nodeHigh.addTuple(m, storage, starts, lengths, values, index, curVar + 1)
        m.lookupNode(nodeVar, nodeLow, high)
      }
      else {
        val high = addTuple(m, storage, starts, lengths, values, index, curVar + 1)
        m.lookupNode(curVar, this, high)
      }
    }
    else {
      // Clear bit: mirror of the set case, with low and high swapped.
      if (nodeVar == curVar) {
        val low = nodeLow.addTuple(m, storage, starts, lengths, values, index, curVar + 1)
        m.lookupNode(nodeVar, low, nodeHigh)
      }
      else {
        val low = addTuple(m, storage, starts, lengths, values, index, curVar + 1)
        m.lookupNode(curVar, low, this)
      }
    }
  }

  /**
   * Depth-first enumeration of tuples, low branch before high. A copy of tuple is appended for
   * each path that reaches one after every attribute is assigned. tuple[index] holds the bits read
   * so far for the current attribute. The method returns true once vector holds n entries, which
   * unwinds the whole search; n of -1 never matches, so every tuple is listed. A partial value at
   * or above limits[index] is pruned, because the finished value can only be at least as large.
   */
  private fun getNTuplesRec(storage: BddNodeDataStorage, vector: MutableList<IntArray>, starts: IntArray, lengths: IntArray,
                            limits: IntArray, tuple: IntArray, index: Int, curVar: Int, n: Int): Boolean {
    // After the last attribute the node must be one; any other node left here raises BDDException.
    if (index == starts.size) {
      return if (this == one) {
        vector.add(tuple.clone())
        vector.size == n
      }
      else throw BDDException(Messages.getString(BddNode::class.java.name + "-11"))
    }
    if (curVar >= starts[index] + lengths[index]) {
      var newIndex = index + 1
      // Attributes of length 0 are skipped, stopping at the last index, which the next call then
      // passes over.
      while (newIndex < starts.size - 1 && lengths[newIndex] == 0) ++newIndex
      return getNTuplesRec(storage, vector, starts, lengths, limits, tuple, newIndex, curVar, n)
    }
    if (curVar < starts[index]) {
      return getNTuplesRec(storage, vector, starts, lengths, limits, tuple, index, starts[index], n)
    }

    val (nodeVar, nodeLow, nodeHigh) = data(storage)

    // When n is limited, the high-only path through the attribute is followed from the attribute's
    // first variable. If it ends at a non-zero node and this node does not test the attribute at
    // all, stopNode is this node itself. The attribute is then recorded as ATTR_COMPLETE_SET, and
    // the walk continues after the attribute without listing its values.
    if (n != -1 && curVar == starts[index]) {
      val stopNode = getNextStopNode(storage, starts[index], lengths[index])

      if (stopNode != zero) {
        if (nodeVar >= starts[index] + lengths[index]) {
          tuple[index] = ATTR_COMPLETE_SET

          if (stopNode.getNTuplesRec(storage, vector, starts, lengths, limits, tuple, index, curVar + lengths[index], n)) {
            return true
          }

          tuple[index] = 0

          return false
        }

        // Otherwise one extra tuple with ATTR_UNLIMITED_SET in this slot is emitted before the
        // values are listed. The slot is then reset so later tuples are not affected.
        tuple[index] = ATTR_UNLIMITED_SET
        vector.add(tuple.clone())
        tuple[index] = 0

        if (vector.size == n) {
          return true
        }
      }
    }

    // The node must test curVar here; a node testing an earlier variable inside the attribute
    // cannot be placed and throws.
    if (nodeVar <= curVar && this != one) {
      if (nodeVar != curVar) {
        throw BDDException(Messages.getString(BddNode::class.java.name + "-12"))
      }
      // Bits are appended by shifting: shl 1 adds a 0, ++ turns it into 1, and shr 1 restores the
      // prefix. Example: prefix 2 becomes 4 for the low branch and 5 for the high branch, then
      // returns to 2.
      tuple[index] = tuple[index] shl 1

      if (nodeLow != zero && tuple[index] < limits[index] &&
          nodeLow.getNTuplesRec(storage, vector, starts, lengths, limits, tuple, index, curVar + 1, n)) {
        return true
      }
      if (nodeHigh != zero) {
        tuple[index]++
        if (tuple[index] < limits[index] &&
            nodeHigh.getNTuplesRec(storage, vector, starts, lengths, limits, tuple, index, curVar + 1, n)) {
          return true
        }
      }
      tuple[index] = tuple[index] shr 1
    }
    else {
      // The variable is untested here, so both bit values continue from the same node.
      tuple[index] = tuple[index] shl 1
      if (tuple[index] < limits[index] &&
          getNTuplesRec(storage, vector, starts, lengths, limits, tuple, index, curVar + 1, n)) {
        return true
      }
      tuple[index]++
      if (tuple[index] < limits[index] &&
          getNTuplesRec(storage, vector, starts, lengths, limits, tuple, index, curVar + 1, n)) {
        return true
      }
      tuple[index] = tuple[index] shr 1
    }
    return false
  }

  /**
   * Zero has no tuples and is not walked. tuple is one shared scratch array that the walk fills
   * and copies into vector.
   */
  private fun getNTuples(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray, n: Int):
    Array<IntArray> {
    val vector = ArrayList<IntArray>()
    val tuple = IntArray(starts.size)

    if (this != zero) {
      getNTuplesRec(storage, vector, starts, lengths, limits, tuple, 0, starts[0], n)
    }

    return vector.toTypedArray()
  }

  /**
   * Follows high edges through nodes that test variables of [start, start + length) and returns
   * the first node past the attribute, or the terminal that ends the path. A node testing a
   * variable before start throws, so callers must pass a node at or past the attribute's start.
   */
  private fun getNextStopNode(storage: BddNodeDataStorage, start: Int, length: Int): BddNode {
    if (isTerminal()) return this
    val (nodeVar, _, nodeHigh) = data(storage)
    return if (nodeVar >= start + length) {
      this
    }
    else if (nodeVar >= start) {
      nodeHigh.getNextStopNode(storage, start, length)
    }
    else throw BDDException(Messages.getString(BddNode::class.java.name + "-12"))
  }

  /**
   * Gathers, for each attribute, the set of values that occur on some path, rather than whole
   * tuples. vector[index] receives the value built in attr once the attribute's variables are
   * read. Bits are built as in getNTuplesRec, and stopNode is the end of the high-only path for
   * the current attribute.
   */
  private fun collectPossibleTuples(storage: BddNodeDataStorage, markSet: BddMarkSet, vector: Array<MutableSet<Int>>,
                                    stopNode: BddNode, starts: IntArray, lengths: IntArray, limits: IntArray, attr: Int,
                                    index: Int, curVar: Int) {
    var value = attr
    // The walk stops when all attributes are consumed, at zero, which holds no tuple, or at the
    // terminal stop node of the current attribute, since nothing beyond it is recorded.
    if (index == starts.size || this == zero || this == stopNode && isTerminal()) return
    val (nodeVar, nodeLow, nodeHigh) = data(storage)
    // A value is not added when it is marked ATTR_COMPLETE_SET or when its path through the
    // attribute ends at the stop node.
    if (curVar >= starts[index] + lengths[index]) {
      if (value != ATTR_COMPLETE_SET && this != stopNode) {
        vector[index].add(value)
      }
      if (isTerminal()) return
      // The mark set prunes repeats only for nodes that test a variable before the end of the next
      // attribute. A node past it is walked again each time it is reached.
      if (index < starts.size - 1 && nodeVar < starts[index + 1] + lengths[index + 1] &&
          markSet.markSeen(this)) return
      val nextStopNode: BddNode = if (index < starts.size - 1) {
        getNextStopNode(storage, starts[index + 1], lengths[index + 1])
      }
      else zero
      collectPossibleTuples(storage, markSet, vector, nextStopNode, starts, lengths, limits, 0, index + 1, curVar)
      return
    }
    if (curVar < starts[index]) {
      collectPossibleTuples(storage, markSet, vector, stopNode, starts, lengths, limits, value, index, starts[index])
      return
    }
    if (nodeVar > curVar) {
      // A node that skips the whole attribute from its first variable leaves the attribute
      // unconstrained, so ATTR_COMPLETE_SET is passed and the attribute is jumped over.
      if (curVar == starts[index] && nodeVar >= starts[index] + lengths[index]) {
        collectPossibleTuples(storage, markSet, vector, stopNode, starts, lengths, limits, ATTR_COMPLETE_SET, index, curVar + lengths[index])
      }
      else {
        // The node skips curVar, so both bit values continue from this same node, each only while
        // below limits[index].
        value = value shl 1
        if (value < limits[index]) {
          collectPossibleTuples(storage, markSet, vector, stopNode, starts, lengths, limits, value, index, curVar + 1)
        }
        value++
        if (value < limits[index]) {
          collectPossibleTuples(storage, markSet, vector, stopNode, starts, lengths, limits, value, index, curVar + 1)
        }
      }
    }
    else if (nodeVar == curVar) {
      value = value shl 1
      if (value < limits[index]) {
        nodeLow.collectPossibleTuples(storage, markSet, vector, stopNode, starts, lengths, limits, value, index, curVar + 1)
      }
      value++
      if (value < limits[index]) {
        nodeHigh.collectPossibleTuples(storage, markSet, vector, stopNode, starts, lengths, limits, value, index, curVar + 1)
      }
    }
    else throw BDDException(Messages.getString(BddNode::class.java.name + "-12"))
  }

  /**
   * Returns one array per attribute, holding that attribute's distinct values in the order first
   * found, because mutableSetOf keeps insertion order. Zero yields empty arrays.
   */
  private fun getPossibleTuples(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray)
    : Array<IntArray> {
    val vector = Array(starts.size) { mutableSetOf<Int>() }

    if (this != zero) {
      val markSet = BddMarkSet(this)
      collectPossibleTuples(storage, markSet, vector, getNextStopNode(storage, starts[0], lengths[0]), starts,
        lengths, limits, 0, 0, starts[0])
    }

    return Array(vector.size) {
      vector[it].toIntArray()
    }
  }

  /**
   * Counts assignments to the attribute variables that lead to one. A variable the node does not
   * test doubles the count of the rest. Results are not memoised, so a sub-diagram reached by
   * several paths is walked once per path. Example: one attribute at variable 0 with length 2 and
   * node(var 0, zero, one): low gives 0, and high gives 1 doubled for the untested variable 1, so
   * the count is 2.
   */
  private fun numOfTuplesRec(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray, index: Int,
                             curVar: Int, lengthsSum: Int): Long {
    if (index == starts.size) {
      return if (this == one) 1
      else throw BDDException(Messages.getString(BddNode::class.java.name + "-13"))
    }
    if (curVar >= starts[index] + lengths[index]) {
      return numOfTuplesRec(storage, starts, lengths, limits, index + 1, curVar, lengthsSum)
    }
    if (curVar < starts[index]) {
      return numOfTuplesRec(storage, starts, lengths, limits, index, starts[index], lengthsSum)
    }
    val (nodeVar, nodeLow, nodeHigh) = data(storage)
    return if (nodeVar <= curVar && this != one) {
      // Each non-zero child adds its own count; a node testing an earlier variable inside the
      // attribute throws.
      if (nodeVar == curVar) {
        var num = 0L
        if (nodeLow != zero) {
          num += nodeLow.numOfTuplesRec(storage, starts, lengths, limits, index, curVar + 1, lengthsSum)
        }
        if (nodeHigh != zero) {
          num += nodeHigh.numOfTuplesRec(storage, starts, lengths, limits, index, curVar + 1, lengthsSum)
        }
        num
      }
      else throw BDDException(Messages.getString(BddNode::class.java.name + "-14"))
    }
    else numOfTuplesRec(storage, starts, lengths, limits, index, curVar + 1, lengthsSum) * 2
  }

  /**
   * Zero has no tuples and is not walked.
   */
  private fun getNumOfTuples(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray): Long {
    if (this == zero) return 0
    var lengthsSum = 0
    for (len in lengths) {
      lengthsSum += len
    }
    return numOfTuplesRec(storage, starts, lengths, limits, 0, starts[0], lengthsSum)
  }

  /**
   * Counts the distinct nodes reachable from this, terminals included, each once.
   */
  private fun countReachableNodes(storage: BddNodeDataStorage): Long {
    val markSet = BddMarkSet(this)
    return countReachableRec(storage, markSet, BooleanArray(2))
  }

  // terminalsSeen marks the terminals already counted, since the mark set treats them as always seen
  private fun countReachableRec(storage: BddNodeDataStorage, markSet: BddMarkSet, terminalsSeen: BooleanArray): Long {
    if (isTerminal()) {
      if (terminalsSeen[id]) return 0
      terminalsSeen[id] = true
      return 1
    }

    if (markSet.markSeen(this)) return 0

    // Each non-terminal adds 1 plus both children's counts, which are 0 for nodes already counted.
    val thisData = data(storage)
    return thisData.low.countReachableRec(storage, markSet, terminalsSeen) + thisData.high.countReachableRec(storage, markSet, terminalsSeen) + 1
  }

  // counter is a one-element array so that all recursive calls share it
  private fun addOrder(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, startingFrom: Int,
                       max: Int): BddNode =
    addOrderRec(m, storage, starts, lengths, 0, starts[0], intArrayOf(startingFrom), max)

  /**
   * Numbers the assignments of every attribute except the last, and stores each number in the last
   * attribute, which the node must not test. Numbers start at startingFrom and are given in
   * low-before-high order. Assignments reached once counter hits max become zero and drop out.
   * Example: starts [0, 1], lengths [1, 2], node(var 0, zero, one), startingFrom 3, max 5: the low
   * branch is zero and takes no number, and the high branch gets value 3 in variables 1 and 2.
   */
  private fun addOrderRec(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, index: Int,
                          curVar: Int, counter: IntArray, max: Int): BddNode {
    if (this == zero) return zero

    if (index == starts.size - 1) return if (this == one) {
      if (counter[0] < max) {
        // counter[0]++ hands out the current number and advances it for the next assignment.
        makeSingleTuple(m, starts[starts.size - 1], lengths[starts.size - 1], counter[0]++)
      }
      else zero
    }
    else throw BDDException("Node mustn't depend on order variables")

    if (curVar >= starts[index] + lengths[index]) {
      return addOrderRec(m, storage, starts, lengths, index + 1, curVar, counter, max)
    }

    if (curVar < starts[index]) {
      return addOrderRec(m, storage, starts, lengths, index, starts[index], counter, max)
    }

    val (nodeVar, nodeLow, nodeHigh) = data(storage)

    // The node skips curVar, so both halves are built separately from this node. Each half gets
    // its own numbers, and a node testing curVar is created even though the input had none.
    return if (nodeVar > curVar) {
      val low = addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
      val high = addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
      m.lookupNode(curVar, low, high)
    }
    else if (nodeVar == curVar) {
      val low = nodeLow.addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
      val high = nodeHigh.addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
      m.lookupNode(curVar, low, high)
    }
    else throw BDDException(Messages.getString(BddNode::class.java.name + "-14"))
  }

  /**
   * Copies the diagram into newManager while resizing attributes by lengthDeltas. A positive delta
   * inserts that many leading variables fixed to 0. A negative delta drops that many leading
   * variables, each of which must be tested with a zero high branch. curDelta counts the change
   * made so far within attribute index and is added to each kept variable. Results are not
   * memoised, and cancellation is checked at every non-terminal step.
   */
  private fun migrateTo(storage: BddNodeDataStorage, newManager: BddManager, starts: IntArray, lengths: IntArray,
                        lengthDeltas: IntArray, index: Int, curDelta: Int, cancellation: Cancellation): BddNode {
    if (isTerminal()) return this

    if (index == starts.size) throw BDDException("Should not be reached")

    cancellation.checkCancelled()

    val (nodeVar, nodeLow, nodeHigh) = data(storage)

    if (BDD_STAT_COUNTERS_ENABLED) newManager._operationsCnt++

    return if (nodeVar >= starts[index] + lengths[index]) {
      // A node past the attribute moves on to the next attribute with curDelta reset to 0, so an
      // attribute that a path skips entirely is not resized on that path.
      migrateTo(storage, newManager, starts, lengths, lengthDeltas, index + 1, 0, cancellation)
    }
    else if (lengthDeltas[index] < 0 && curDelta > lengthDeltas[index]) {
      // Example: start 4 and delta -1. The node must test variable 4 with a zero high branch. Its
      // low child continues with curDelta -1, so old variables 5 and 6 become 4 and 5.
      if (nodeVar == starts[index] - curDelta && nodeHigh == zero) {
        nodeLow.migrateTo(storage, newManager, starts, lengths, lengthDeltas, index, curDelta - 1, cancellation)
      }
      else throw BDDException("Attribute is longer than the domain")
    }
    else if (lengthDeltas[index] > 0 && curDelta < lengthDeltas[index]) {
      // Example: start 4 and delta 2. Nodes for variables 5 and then 4 are added above the node
      // with zero high branches, and the node's variables 4 to 6 become 6 to 8.
      val low = migrateTo(storage, newManager, starts, lengths, lengthDeltas, index, curDelta + 1, cancellation)
      newManager.lookupNode(starts[index] + curDelta, low, zero)
    }
    else {
      val low = nodeLow.migrateTo(storage, newManager, starts, lengths, lengthDeltas, index, curDelta, cancellation)
      val high = nodeHigh.migrateTo(storage, newManager, starts, lengths, lengthDeltas, index, curDelta, cancellation)
      newManager.lookupNode(nodeVar + curDelta, low, high)
    }
  }

  /**
   * Moving within the same manager returns this without walking it.
   */
  private fun migrate(m: BddManager, storage: BddNodeDataStorage, newManager: BddManager, starts: IntArray,
                      lengths: IntArray, lengthDeltas: IntArray, cancellation: Cancellation): BddNode {
    if (newManager == m) return this
    return migrateTo(storage, newManager, starts, lengths, lengthDeltas, 0, 0, cancellation)
  }

  companion object {
    /**
     * Terminals: zero acts as false or the empty set, since intersecting with it gives zero, and
     * one acts as true, since uniting with it gives one.
     */
    val zero: BddNode = BddNode(0)
    val one: BddNode = BddNode(1)

    /**
     * Markers placed in a tuple slot instead of a value: ATTR_COMPLETE_SET when the diagram does
     * not test the attribute, and ATTR_UNLIMITED_SET for the extra tuple that getNTuplesRec emits.
     */
    const val ATTR_COMPLETE_SET = -1
    const val ATTR_UNLIMITED_SET = -2

    /**
     * Treats ids 0 and 1, and any lower id, as terminals.
     */
    internal fun BddNode.isTerminal(): Boolean = id <= 1

    /**
     * True only when the two ids add up to 1, which for non-negative ids means one is zero and the
     * other is one.
     */
    fun areBothTerminal(low: BddNode, high: BddNode) = low.id + high.id == one.id + zero.id

    /**
     * Builds var1 equals var2. The smaller variable is tested first, and each of its branches is
     * one exactly when the other variable has the same bit.
     */
    fun makeEquals(m: BddManager, var1: Int, var2: Int): BddNode = with(m) {
      if (var1 < var2) {
        lookupNode(var1, lookupNode(var2, one, zero), lookupNode(var2, zero, one))
      }
      else lookupNode(var2, lookupNode(var1, one, zero), lookupNode(var1, zero, one)) }

    /**
     * Folds the attributes from last to first, so each attribute's chain ends in the diagram for
     * the attributes after it; the result holds exactly the one tuple.
     */
    fun makeSingleTuple(m: BddManager, starts: IntArray, lengths: IntArray, values: IntArray): BddNode {
      var result = one
      for (i in starts.size - 1 downTo 0) {
        result = m.foldTuple(starts[i], lengths[i], values[i], result)
      }
      return result
    }

    /**
     * True only when the attribute equals value.
     */
    fun makeSingleTuple(m: BddManager, start: Int, length: Int, value: Int): BddNode {
      return m.foldTuple(start, length, value, ifEq = one)
    }

    /**
     * True when the attribute is below value, or at most value when orEq is set.
     */
    fun makeLess(m: BddManager, start: Int, length: Int, value: Int, orEq: Boolean): BddNode {
      return m.foldTuple(start, length, value, ifEq = if (orEq) one else zero, ifLt = one)
    }

    /**
     * Builds a comparison of the attribute against value, starting from its least significant bit
     * on the deepest variable and working upward. Each node sends the path to ifLt or ifGt as soon
     * as a bit differs and continues with r while the bits agree. Example: start 0, length 2,
     * value 2: variable 1 gives node(1, ifEq, ifGt), then variable 0 gives node(0, ifLt, that), so
     * attribute values 0 and 1 reach ifLt, 2 reaches ifEq and 3 reaches ifGt. Bits of value at or
     * above length are ignored.
     */
    private fun BddManager.foldTuple(start: Int, length: Int, value: Int, ifEq: BddNode, ifLt: BddNode = zero, ifGt: BddNode = zero): BddNode = (0..<length).fold(ifEq) { r, i ->
      if (value and (1 shl i) != 0) lookupNode(foldTupleVariable(start, length, i), ifLt, r)
      else lookupNode(foldTupleVariable(start, length, i), r, ifGt)
    }

    /**
     * Bit i of the value maps to variable start + length - i - 1, so bit 0 sits on the last
     * variable. Example: with start 4 and length 3, bit 0 maps to variable 6 and bit 2 to variable
     * 4.
     */
    private fun foldTupleVariable(start: Int, length: Int, index: Int) = start + length - index - 1
  }
}
