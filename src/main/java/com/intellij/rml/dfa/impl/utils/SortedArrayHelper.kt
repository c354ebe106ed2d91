package com.intellij.rml.dfa.impl.utils

/**
 * Moves values between an array's own order and its ascending order. A permutation `perm` lists, for
 * each ascending position `i`, the array index `perm[i]` of the `i`-th smallest element.
 */
object SortedArrayHelper {
  /**
   * For [30, 10, 20] this gives [1, 2, 0]. `sortedBy` is stable, so equal elements keep their
   * array order.
   */
  fun <T : Comparable<T>> getAscendingPermutation(array: Array<T>): IntArray =
    array.indices.sortedBy { array[it] }.toIntArray()

  /** Reorders [values] in place from the array's order into ascending order. */
  fun applyPerm(values: IntArray, perm: IntArray) {
    val copy = values.clone()
    // The copy keeps the sources intact while values is overwritten. With perm [1, 2, 0], [a, b,
    // c] becomes [b, c, a].
    for (i in perm.indices) values[i] = copy[perm[i]]
  }

  /** Reorders [values] in place from ascending order back into the array's order. */
  fun applyInversePerm(values: IntArray, perm: IntArray) {
    val copy = values.clone()
    // Undoes applyPerm: with perm [1, 2, 0], [b, c, a] becomes [a, b, c].
    for (i in perm.indices) values[perm[i]] = copy[i]
  }
}
