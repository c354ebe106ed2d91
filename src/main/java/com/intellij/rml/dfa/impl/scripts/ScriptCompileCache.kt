/*
 * Caches compiled RML scripts by analysis description and script name, so each pair is compiled at
 * most once and later loads reuse it. loadScripts blocks the caller while it walks the passes; for
 * each spec it finds or starts a compilation under cacheMutex, then awaits it outside the lock.
 */
package com.intellij.rml.dfa.impl.scripts

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.rml.dfa.AnalysisPass
import com.intellij.rml.dfa.RMLAnalysisDescription
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.ui.DummyThreadCallback
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecification
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service
class ScriptCompileCache(private val cs: CoroutineScope) {
    /**
     * The key leaves out pass and typeManager, so the first caller's values decide the
     * compilation. A failed Deferred stays in the map, and every later await rethrows its
     * exception.
     */
    private val compiledScriptCache = LinkedHashMap<Pair<RMLAnalysisDescription, String>, Deferred<Script>>()
    private val compiler = RMLScriptDSLCompiler()
    private val cacheMutex = Mutex()
    /**
     * Used around every compiler.compile call, so the one shared compiler runs only one
     * compilation at a time.
     */
    private val compilationMutex = Mutex()

    fun loadScripts(
        analysisDescription: RMLAnalysisDescription,
        passes: List<AnalysisPass>,
        typeManager: DomainTypeManager
    ): List<Script> = runBlockingCancellable {
        // Results follow pass order, then spec order. A pass with no analyses adds nothing.
        passes.flatMap { pass ->
            analysisDescription.analyses[pass].orEmpty().map { analysisSpec -> loadScript(analysisDescription, analysisSpec, pass, typeManager) }
        }
    }

    // Compilations are shared per (description, script name) pair.
    private suspend fun loadScript(
        analysisDescription: RMLAnalysisDescription,
        analysisSpec: DfaAnalysisSpecification,
        pass: AnalysisPass,
        typeManager: DomainTypeManager
    ): Script {
        val name = analysisSpec.name
        // The lock covers only the lookup, so slow compilations never block other lookups.
        val deferredScript = cacheMutex.withLock {
            compiledScriptCache.getOrPut(analysisDescription to name) {
                compileScriptAsync(analysisSpec, pass, typeManager)
            }
        }
        return deferredScript.await()
    }

    // Only one script is compiled at a time.
    private fun compileScriptAsync(analysisSpec: DfaAnalysisSpecification, pass: AnalysisPass, typeManager: DomainTypeManager): Deferred<RMLScriptDSL> {
        // Runs in the service scope, so a caller leaving does not cancel a compilation that other
        // callers may share.
        return cs.async {
            val scriptName = analysisSpec.name
            val program = analysisSpec.buildRmlProgram()
            compilationMutex.withLock { compiler.compile(scriptName, pass, program, typeManager, DummyThreadCallback()) }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): ScriptCompileCache = ApplicationManager.getApplication().getService(ScriptCompileCache::class.java)
    }
}
