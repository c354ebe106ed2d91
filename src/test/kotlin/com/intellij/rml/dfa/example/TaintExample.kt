/*
 * Builds a small two-function program in the analysis IR, runs the IFDS taint analysis on it with
 * CommandInjection choosing sources and sinks, and prints whether taint reaches a sink, each trace
 * with the code of its lines, and the functions the traces touch. The helpers share two top-level
 * collections: line() appends code and records its location, and text maps each location back to
 * its code for printing. Each location's offsets come from the lines already added, so line()
 * calls must run in the order the program should read.
 */
package com.intellij.rml.dfa.example

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ifds.IFDSExtension
import com.intellij.rml.dfa.ifds.SinkSourceGraphBuilder
import com.intellij.rml.dfa.impl.ifds.IFDSFactoryImpl
import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.ir.ast.*
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg

// Taint analysis of a small program built line by line below; each location spans its line.
private val lines = mutableListOf<String>()
private val text = mutableMapOf<IrLocation, String>()

/** A location for one more line of the program. */
private fun line(code: String): IrLocation {
  // Each earlier line counts its length plus one for a newline; with only "fun forward(p) {" (16
  // characters) added, the next line starts at offset 17.
  val start = lines.sumOf { it.length + 1 }
  lines += code
  return IrLocation("app.x", start, start + code.length).also { text[it] = code }
}

private fun v(name: String) = IrVarID(Attribute(name))
private fun ref(name: String, loc: IrLocation) = IrVarRefExpr(v(name), loc)

private fun function(name: String, params: List<Pair<String, IrLocation>>, vararg body: IrStatement): IrFunctionDecl {
  val block = IrCFGBlock.create(body.toList())
  val paramDecls = params.map { (p, loc) -> IrParameterDecl(v(p), null, loc) }
  // One block serves as both start and exit with no edges, so the statements run straight through
  // in the order passed.
  return IrFunctionDecl(IrFunctionID(Attribute(name)), paramDecls, null, IrCfg(setOf(block), emptyMap(), block, block), false)
}

/** The caller's part: a call to readInput() yields tainted data, the argument of exec(...) is a sink. */
object CommandInjection : IFDSExtension {
  override val anyAccessPathInSink = false

  override fun addEdgesForInstruction(instruction: IrStatement, builder: SinkSourceGraphBuilder, environment: IrEnvironment?): Boolean {
    // Only calls to readInput and exec are answered with true; every other instruction gets false.
    val call = instruction as? IrStaticCallStmt ?: return false
    when (call.callee.toString()) {
      "readInput" -> builder.addSource(call.result!!, call.location)
      "exec" -> builder.addSink(builder.toID(call.arguments.single())!!, call.location)
      else -> return false
    }
    return true
  }
}

fun main() {
  val cmd = IrFieldID(Attribute("cmd"))
  val forward = function("forward", listOf("p" to line("fun forward(p) {")), line("  return p }").let { IrReturnStmt(ref("p", it), it) })
  // Only adds main's header to the printed text; no statement takes this location.
  line("fun main() {")
  val mainFn = function(
    "main", emptyList(),
    line("  s = readInput()").let { IrStaticCallStmt(v("s"), IrFunctionID(Attribute("readInput")), emptyList(), null, it) },
    line("  req.cmd = s").let { IrStoreStmt(v("req"), null, cmd, ref("s", it), it) },
    line("  c = req.cmd").let { IrLoadStmt(v("c"), v("req"), null, cmd, it) },
    line("  t = forward(c)").let { IrStaticCallStmt(v("t"), IrFunctionID(Attribute("forward")), listOf(ref("c", it)), null, it) },
    line("  exec(t) }").let { IrStaticCallStmt(null, IrFunctionID(Attribute("exec")), listOf(ref("t", it)), null, it) },
  )

  // The analysis needs only the project and the extension here; the other arguments are left null.
  val ifds = IFDSFactoryImpl().createIFDS(IrProject(listOf(forward, mainFn)), CommandInjection, null, null, null)
  println("tainted data reaches a sink: ${ifds.hasPath()}")
  for ((i, trace) in ifds.getPaths().withIndex()) {
    println("trace ${i + 1}:")
    // Consecutive steps at the same line (a call and its argument) are shown once.
    trace.filterIndexed { j, loc -> j == 0 || trace[j - 1] != loc }.forEach { println("  $it  ${text[it]!!.trim()}") }
  }
  // Prints the functions that lie on the traces and their share of all functions.
  println("functions on the traces: ${ifds.getRefinedFunctions()} (${ifds.refiningRate}% of all)")
}
