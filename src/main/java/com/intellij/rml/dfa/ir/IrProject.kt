package com.intellij.rml.dfa.ir

import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.ir.ast.IrRecordID
import com.intellij.rml.dfa.ir.ast.IrTopLevelDecl

/** The whole program to analyse. */
class IrProject(val declarations: List<IrTopLevelDecl>) {
  /**
   * Keyed by record name; if two declarations share a name, the later one wins.
   */
  private val records: Map<IrRecordID, IrRecordDecl> by lazy {
    declarations.filterIsInstance<IrRecordDecl>().associateBy { it.name }
  }

  /**
   * The functions a virtual call of [signature] may reach when its receiver is declared as [record]:
   * for that record and every record below it, the method it declares or else the one it inherits
   * from the nearest super record. A null record stands for a receiver of any record.
   */
  fun resolveTargetHierarchy(record: IrRecordID?, signature: String): List<IrFunctionID> =
    records.keys
      .filter { record == null || record in superRecordsOf(it, mutableSetOf()) }
      .mapNotNull { implementationOf(it, signature, mutableSetOf()) }
      .distinct()

  /** The record itself and all records above it. */
  private fun superRecordsOf(record: IrRecordID, seen: MutableSet<IrRecordID>): Set<IrRecordID> {
    // The seen set stops cycles among super records, and it ends up holding the record and all
    // records above it.
    if (!seen.add(record)) return seen
    records[record]?.superRecords?.forEach { superRecordsOf(it, seen) }
    return seen
  }

  private fun implementationOf(record: IrRecordID, signature: String, seen: MutableSet<IrRecordID>): IrFunctionID? {
    // A record met again yields null, so cyclic inheritance ends the search. With several super
    // records, the first one in order that yields a method wins, searching depth first.
    if (!seen.add(record)) return null
    // A record that is not declared in the project, such as an undeclared super record, yields no
    // implementation.
    val decl = records[record] ?: return null
    return decl.methods[signature] ?: decl.superRecords.firstNotNullOfOrNull { implementationOf(it, signature, seen) }
  }
}

/** What the caller knows about the program's surroundings; it is handed on to its IFDS extension. */
interface IrEnvironment
