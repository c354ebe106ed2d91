package com.intellij.rml.dfa.impl.providers

import com.intellij.rml.dfa.impl.relations.IRelationsManager
import com.intellij.rml.dfa.impl.relations.RelationsRepository
import com.intellij.rml.dfa.impl.symtable.MutableSymbolTable

/**
 * A provider still being filled: new attributes go to [symbolTable], new relations are made by
 * [relationsManager].
 */
class RMLMutableInstancesProvider(
  factory: RMLInstancesProviderFactory,
  descriptor: RmlProviderDescriptor,
  override val symbolTable: MutableSymbolTable,
  val relationsManager: IRelationsManager,
  relationsRepository: RelationsRepository,
) : RMLInstancesProvider(factory, descriptor, symbolTable, relationsRepository)
