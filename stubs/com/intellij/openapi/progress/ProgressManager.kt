// Stand-in for the host platform's ProgressManager (not served by any registry): cancellation is the
// current thread's interruption, there being no host progress indicator.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

object ProgressManager {
  @JvmStatic
  fun checkCanceled() {
    // Checks only interruption, unlike the platform's indicator or job.
    if (Thread.currentThread().isInterrupted) throw CancellationException("Computation cancelled")
  }
}
