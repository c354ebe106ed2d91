package com.intellij.rml.dfa.impl.providers

import com.intellij.rml.dfa.RMLAnalysisDescription
import com.intellij.rml.dfa.impl.relations.RelationsRepository
import com.intellij.rml.dfa.impl.symtable.SymbolTable

/**
 * Makes providers for one analysis.
 */
class RMLInstancesProviderFactory(val analysisDescription: RMLAnalysisDescription)

/**
 * A provider whose relations, computed by the analysis of [factory], are kept in [relationsRepository]
 * with attribute ids of [symbolTable].
 */
open class RMLInstancesProvider(
  val factory: RMLInstancesProviderFactory,
  descriptor: RmlProviderDescriptor,
  override val symbolTable: SymbolTable,
  val relationsRepository: RelationsRepository,
) : RMLInstancesProviderBase(descriptor)
