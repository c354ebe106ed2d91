// Stand-in for the host platform's application (not served by any registry): a service registry that
// creates one instance per service class on first request, handing a CoroutineScope of its own to a
// constructor that takes one.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class Application internal constructor() {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(synchronized(services) { services.getOrPut(serviceClass) { createService(serviceClass) } })

  private fun createService(serviceClass: Class<*>): Any {
    // Creates any class, annotated or not, unlike the platform.
    val withScope = serviceClass.declaredConstructors.find { it.parameterTypes.contentEquals(arrayOf(CoroutineScope::class.java)) }
    // A failing child must not cancel the service's other work, hence the supervisor.
    return withScope?.newInstance(CoroutineScope(SupervisorJob() + Dispatchers.Default))
           ?: serviceClass.getDeclaredConstructor().newInstance()
  }
}
