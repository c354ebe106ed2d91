package com.intellij.rml.dfa.impl.utils

/**
 * Helpers for arrays used as small ordered sets (a relation's domains).
 */
object ArrayHelper {
  /** True when [superset] holds every element of [array]. */
  fun <T> isSuperset(array: Array<T>, superset: Array<T>): Boolean = array.all { it in superset }

  /** True when both arrays hold the same elements, in any order. */
  fun <T> setEqual(a: Array<T>, b: Array<T>): Boolean = a.toSet() == b.toSet()

  /** True when both arrays hold equal elements in the same order. */
  fun <T> equals(a: Array<T>, b: Array<T>): Boolean = a.contentEquals(b)

  /** The elements of [a], then those of [b] that [a] lacks. */
  fun <T> uniteArrays(a: Array<T>, b: Array<T>, clazz: Class<T>): Array<T> =
    toArray(a.toList() + b.filter { it !in a }, clazz)

  /** [array] without its element at [index]. */
  fun <T> deleteElement(array: Array<T>, index: Int, clazz: Class<T>): Array<T> =
    toArray(array.filterIndexed { i, _ -> i != index }, clazz)

  /** [array] without [element]. */
  fun <T> deleteElement(array: Array<T>, element: T, clazz: Class<T>): Array<T> =
    toArray(array.filter { it != element }, clazz)

  /**
   * `Array.newInstance` makes an array whose runtime element type is [clazz], not Object. The cast
   * to `Array<T>` cannot be checked, hence the suppression.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> toArray(list: List<T>, clazz: Class<T>): Array<T> =
    (java.lang.reflect.Array.newInstance(clazz, list.size) as Array<T>).also { array -> list.forEachIndexed { i, e -> array[i] = e } }
}
