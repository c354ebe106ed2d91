// Stand-in for the host platform's MultiMap (not served by any registry): a map from a key to a collection of values.
package com.intellij.util.containers

class MultiMap<K, V> {
  /**
   * Keeps insertion order, unlike the platform's hash-ordered default.
   */
  private val map = LinkedHashMap<K, MutableList<V>>()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() }.add(value)
  }

  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries
}
