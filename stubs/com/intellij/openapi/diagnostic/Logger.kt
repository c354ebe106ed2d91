// Stand-in for the host platform's Logger (not served by any registry): writes through java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun warn(message: String) {
    delegate.warning(message)
  }

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = getInstance(cl.name)
  }
}
