package com.intellij.rml.dfa.impl.scripts

import com.intellij.rml.dfa.AnalysisPass
import com.intellij.rml.dfa.RmlParseException
import com.intellij.rml.dfa.impl.domains.DomainTypeManager
import com.intellij.rml.dfa.impl.rml.ast.Context
import com.intellij.rml.dfa.impl.rml.dsl.translator.RmlRelationExpressionTranslator
import com.intellij.rml.dfa.rml.dsl.ast.RmlProgram
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDecl
import com.intellij.rml.dfa.utils.Cancellation

class RMLScriptDSLCompiler {
  /** Registers the relations [program] declares and translates its rules; mistakes throw [RmlParseException]. */
  fun compile(name: String, pass: AnalysisPass, program: RmlProgram, typeManager: DomainTypeManager, callback: Cancellation): RMLScriptDSL {
    val relations = LinkedHashMap<String, ScriptRelation>()
    for (decl in program.relations) {
      if (decl.name in relations) throw RmlParseException("Relation ${decl.name} is declared twice in $name")
      val types = decl.domainTypeNames.map {
        if (!typeManager.containsDomainType(it)) throw RmlParseException("Domain type $it doesn't exist")
        typeManager.getDomainType(it)
      }
      relations[decl.name] = ScriptRelation(decl.name, decl.kind, types)
    }
    val relationTypes = relations.mapValues { it.value.domainTypes }

    val rules = program.rules.map { rule ->
      callback.checkCancelled()
      val target = relations[rule.relationName]
                   ?: throw RmlParseException("Relation ${rule.relationName} is not registered in input/output/temp block")
      if (target.kind == RmlRelationDecl.Kind.INPUT) throw RmlParseException("Input relation ${target.name} can't be assigned in $name")
      if (rule.variables.size != target.domainTypes.size || rule.variables.toSet().size != rule.variables.size) {
        throw RmlParseException("Rule for ${target.name} must name ${target.domainTypes.size} distinct variables, but names ${rule.variables}")
      }
      // Every rule has its own variables; the head fixes the types of its variables before the body.
      val manager = VariablesManager(typeManager, relationTypes)
      rule.variables.zip(target.domainTypes).forEach { (variable, type) -> manager.addDomain(variable, type) }
      val expr = RmlRelationExpressionTranslator(Context(), manager).translate(rule.expression)
      // A body variable outside the head must be quantified, which removes it once its scope ends.
      val unbound = manager.variables - rule.variables.toSet()
      if (unbound.isNotEmpty()) throw RmlParseException("Variables $unbound of the rule for ${target.name} are neither in its head nor quantified")
      ScriptRule(target.name, rule.variables, expr)
    }
    return RMLScriptDSL(name, pass, relations.values.toList(), rules)
  }
}
