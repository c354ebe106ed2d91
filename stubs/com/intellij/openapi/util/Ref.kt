// Stand-in for the host platform's Ref (not served by any registry): a mutable holder of one value.
package com.intellij.openapi.util

class Ref<T>(private var value: T) {
  fun get(): T = value
  fun set(value: T) {
    this.value = value
  }

  companion object {
    @JvmStatic
    fun <T> create(value: T): Ref<T> = Ref(value)
  }
}
