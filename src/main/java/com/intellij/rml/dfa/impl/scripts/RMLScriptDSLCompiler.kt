/*
 * Compiles a parsed RML program into a script. First every declaration becomes a relation whose
 * domain types are resolved by name. Then each rule is translated in program order against those
 * relations, with a cancellation check before each rule.
 */
package com.intellij.rml.dfa.impl.scripts

import com.intellij.rml.dfa.AnalysisPass
import com.intellij.rml.dfa.RmlParseException
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.rml.ast.Context
import com.intellij.rml.dfa.impl.rml.dsl.translator.RmlRelationExpressionTranslator
import com.intellij.rml.dfa.rml.dsl.ast.RmlProgram
import com.intellij.rml.dfa.utils.Cancellation

class RMLScriptDSLCompiler {
  /** Registers the relations [program] declares and translates its rules; mistakes throw [RmlParseException]. */
  fun compile(name: String, pass: AnalysisPass, program: RmlProgram, typeManager: DomainTypeManager, callback: Cancellation): RMLScriptDSL {
    val relations = LinkedHashMap<String, ScriptRelation>()
    for (decl in program.relations) {
      // A repeated relation name replaces the earlier entry but keeps the position of its first
      // declaration in the LinkedHashMap.
      relations[decl.name] = ScriptRelation(decl.name, decl.kind, decl.domainTypeNames.map { typeManager.getDomainType(it) })
    }
    val relationTypes = relations.mapValues { it.value.domainTypes }

    val rules = program.rules.map { rule ->
      callback.checkCancelled()
      val target = relations[rule.relationName]
                   ?: throw RmlParseException("Relation ${rule.relationName} is not registered in input/output/temp block")
      // Every rule has its own variables; the head fixes the types of its variables before the body.
      val manager = VariablesManager(typeManager, relationTypes)
      // zip stops at the shorter list, so head variables beyond the relation's arity get no type
      // here, and surplus column types are ignored.
      rule.variables.zip(target.domainTypes).forEach { (variable, type) -> manager.addDomain(variable, type) }
      ScriptRule(target.name, rule.variables, RmlRelationExpressionTranslator(Context(), manager).translate(rule.expression))
    }
    // Relations are listed in first-declaration order, and rules keep the program's order.
    return RMLScriptDSL(name, pass, relations.values.toList(), rules)
  }
}
