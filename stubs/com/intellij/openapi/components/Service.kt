// Stand-in for the host platform's Service annotation (not served by any registry): marks a class the
// application creates once, on first request (see ApplicationManager).
package com.intellij.openapi.components

/**
 * Takes no Service.Level, unlike the platform's.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service
