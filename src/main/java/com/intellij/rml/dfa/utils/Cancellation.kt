package com.intellij.rml.dfa.utils

import java.util.concurrent.CancellationException

/** Lets a long computation be stopped from outside: it calls [checkCancelled] now and then. */
open class Cancellation {
  /**
   * Volatile so that a cancel from another thread is seen by the thread calling checkCancelled.
   */
  @Volatile
  var isCancelled: Boolean = false
    /**
     * Only cancel() sets the flag, and nothing clears it, so a cancelled instance stays cancelled.
     */
    private set

  fun cancel() {
    isCancelled = true
  }

  fun checkCancelled() {
    if (isCancelled) throw CancellationException("DFA computation cancelled")
  }
}
