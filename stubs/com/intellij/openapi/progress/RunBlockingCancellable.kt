// Stand-in for the host platform's runBlockingCancellable (not served by any registry): runs the block
// blocking the current thread; as in ProgressManager here, cancellation is the thread's interruption.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T {
  // Cancellation is checked once, before the block.
  ProgressManager.checkCanceled()
  return runBlocking(block = action)
}
