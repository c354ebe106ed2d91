/*
 * Runs the IFDS taint analysis over small IR programs, with the Taint extension marking sources,
 * sinks and alias edges, and checks the traces that come back. Helpers give every statement,
 * expression and parameter a fresh one-character location from a counter that is never reset, so
 * locations identify instructions; at() finds an instruction's location by function and index to
 * compare with trace steps. The tests cover flow through assignments, fields, static, virtual and
 * recursive calls and a global, the main-file and location filters, a cached summary, declared
 * types, access-path length and backward edges.
 */
package com.intellij.rml.dfa.impl.ifds

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ifds.IFDS
import com.intellij.rml.dfa.ifds.IFDSExtension
import com.intellij.rml.dfa.ifds.SinkSourceGraphBuilder
import com.intellij.rml.dfa.ir.IrEnvironment
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.ir.ast.*
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class IFDSTest {
  /**
   * taintProgram switches this to user.x for its last two functions; loc() puts it on each new
   * location.
   */
  private var file = "main.x"
  private var offset = 0
  /**
   * Each call advances offset by one, so no two locations made by one test instance are equal.
   */
  private fun loc() = IrLocation(file, offset, ++offset)
  private fun v(name: String) = IrVarID(Attribute(name))
  private fun fid(name: String) = IrFunctionID(Attribute(name))
  private fun rid(name: String) = IrRecordID(Attribute(name))
  private fun fld(name: String) = IrFieldID(Attribute(name))
  private fun ref(name: String) = IrVarRefExpr(v(name), loc())
  private fun assign(result: String, from: String) = IrAssignmentStmt(v(result), ref(from), loc())
  private fun store(receiver: String, field: String, value: String) = IrStoreStmt(v(receiver), null, fld(field), ref(value), loc())
  private fun load(result: String, receiver: String, field: String) = IrLoadStmt(v(result), v(receiver), null, fld(field), loc())
  private fun call(result: String?, callee: String, vararg args: String) =
    IrStaticCallStmt(result?.let(::v), fid(callee), args.map(::ref), null, loc())
  private fun ret(value: String) = IrReturnStmt(ref(value), loc())
  /**
   * All statements go into one block that is both start and exit; every parameter gets the same
   * declared type, none by default.
   */
  private fun fn(name: String, params: List<String>, vararg body: IrStatement, paramType: IrType? = null): IrFunctionDecl {
    val block = IrCFGBlock.create(body.toList())
    return IrFunctionDecl(fid(name), params.map { IrParameterDecl(v(it), paramType, loc()) }, null, IrCfg(setOf(block), emptyMap(), block, block), false)
  }
  private fun record(name: String, superRecords: List<String> = emptyList(), fields: List<String> = emptyList(), methods: Map<String, String> = emptyMap()) =
    IrRecordDecl(rid(name), fields.map { IrFieldDecl(fld(it), null) }, superRecords.map(::rid), methods.mapValues { fid(it.value) })

  /** The caller's extension: `x = source()` taints x, `sink(x)` is a sink, `alias(x, y)` links x and y both ways. */
  private class Taint(override val anyAccessPathInSink: Boolean = false, val sourcePath: List<IrFieldID> = emptyList()) : IFDSExtension {
    override fun addEdgesForInstruction(instruction: IrStatement, builder: SinkSourceGraphBuilder, environment: IrEnvironment?): Boolean {
      // Returns true only for calls to source, sink and alias; any other instruction gets false.
      val call = instruction as? IrStaticCallStmt ?: return false
      when (call.callee.toString()) {
        "source" -> builder.addSource(call.result!!, call.location, sourcePath)
        "sink" -> builder.addSink(builder.toID(call.arguments[0])!!, call.location)
        "alias" -> builder.addEdge(builder.toID(call.arguments[0]), builder.toID(call.arguments[1]), call, bothWays = true)
        else -> return false
      }
      return true
    }
  }

  /**
   * The test of the main file and filtered locations shows that naming a file other than the
   * sink's, or leaving out a location the flow passes, loses the trace.
   */
  private fun analyze(decls: List<IrTopLevelDecl>, extension: IFDSExtension = Taint(), mainFilePath: String? = null, filtered: Set<IrLocation?>? = null): IFDS =
    IFDSFactoryImpl().createIFDS(IrProject(decls), extension, mainFilePath, null, filtered)

  /**
   * Every instruction location of every function body, used as the full set for filtered.
   */
  private fun locations(decls: List<IrTopLevelDecl>) =
    decls.filterIsInstance<IrFunctionDecl>().flatMap { f -> f.body.blocks.flatMap { b -> b.instructions.map { it.location } } }

  /**
   * main taints a and moves it through a field, id, a virtual pass and the global G; user reads G
   * into h while z comes from unrelated w, so sinkArg "h" keeps the flow and "z" breaks it.
   */
  private fun taintProgram(sinkArg: String): List<IrTopLevelDecl> {
    file = "main.x"
    val decls = listOf(
      record("Base", methods = mapOf("pass" to "Base.pass")),
      record("Impl", listOf("Base"), methods = mapOf("pass" to "Impl.pass")),
      IrGlobalVarDecl(v("G"), null),
      fn("id", listOf("p"), ret("p")),
      fn("Base.pass", listOf("self", "x"), assign("k", "self"), ret("k")),
      fn("Impl.pass", listOf("self", "x"), ret("x")),
      fn("main", listOf("r"),
        call("a", "source"), assign("b", "a"), store("o", "f", "b"), load("c", "o", "f"), call("d", "id", "c"),
        IrVirtualCallStmt(v("e"), ref("r"), rid("Base"), "pass", listOf(ref("d")), null, loc()),
        assign("G", "e")),
    )
    file = "user.x"
    // unused is a sixth function on no trace, which keeps refiningRate below 100.
    return decls + fn("user", listOf(), assign("h", "G"), assign("z", "w"), call(null, "sink", sinkArg)) + fn("unused", listOf())
  }

  /**
   * Functions here have one block, so its instructions are all the statements and index counts
   * them.
   */
  private fun at(decls: List<IrTopLevelDecl>, function: String, index: Int) =
    decls.filterIsInstance<IrFunctionDecl>().single { it.name == fid(function) }.body.startBlock.instructions[index].location

  @Test
  fun `source reaches sink through assignment, field, calls, virtual call and global`() {
    val decls = taintProgram("h")
    val ifds = analyze(decls)
    assertTrue(ifds.hasPath())
    // In order: source, b = a, o.f = b, c = o.f, id(c), id's return, r.pass(d) (Base resolved to Impl),
    // Impl.pass's return, G = e, h = G in user, sink(h).
    val steps = listOf("main" to 0, "main" to 1, "main" to 2, "main" to 3, "main" to 4, "id" to 0, "main" to 5, "Impl.pass" to 0,
      "main" to 6, "user" to 0, "user" to 2).map { (f, i) -> at(decls, f, i) }
    // Paths also hold other locations, such as expressions, so each is filtered to the listed
    // steps with repeats dropped before the order is compared; the ends must be exactly the source
    // and the sink.
    for (path in ifds.getPaths()) {
      assertEquals(steps, path.filter { it in steps }.distinct())
      assertEquals(steps.first(), path.first())
      assertEquals(steps.last(), path.last())
    }
    assertEquals(setOf("main", "id", "Impl.pass", "user").map(::fid).toSet(), ifds.getRefinedFunctions())
    // Four of the six functions lie on traces; integer division gives 66.
    assertEquals(4 * 100 / 6, ifds.refiningRate)
  }

  @Test
  fun `broken flow, main file and filtered locations drop the trace`() {
    // With sink(z) nothing tainted reaches the sink, so every query is empty and the rate is 0.
    val broken = analyze(taintProgram("z"))
    assertFalse(broken.hasPath())
    assertEquals(emptyList(), broken.getPaths())
    assertEquals(emptySet(), broken.getRefinedFunctions())
    assertEquals(0, broken.refiningRate)

    val decls = taintProgram("h")
    // Naming user.x, the file holding the sink, keeps the trace; lib.x, a file with no code here,
    // loses it.
    assertTrue(analyze(decls, mainFilePath = "user.x").hasPath())
    assertFalse(analyze(decls, mainFilePath = "lib.x").hasPath())
    val all = locations(decls).toSet()
    // Allowing every instruction location keeps the trace; dropping only c = o.f in main cuts it.
    assertTrue(analyze(decls, filtered = all).hasPath())
    assertFalse(analyze(decls, filtered = all - at(decls, "main", 3)).hasPath())
  }

  @Test
  fun `a cached summary is extended by one field when sinks take any access path`() {
    // wrap(a) caches wrap's summary for the bare tainted value; wrap(o) with o.f tainted reuses it with f appended.
    val decls = listOf(
      fn("wrap", listOf("p"), assign("q", "p"), ret("q")),
      fn("main", listOf(), call("a", "source"), call("b", "wrap", "a"), store("o", "f", "a"), call("c", "wrap", "o"),
        load("d", "c", "f"), call(null, "sink", "d")),
    )
    // anyAccessPathInSink lets sink(d) accept d whatever its access path.
    val paths = analyze(decls, Taint(anyAccessPathInSink = true)).getPaths()
    assertTrue(paths.isNotEmpty())
    // In order: source, o.f = a, wrap(o), q = p and return q inside wrap, d = c.f, sink(d).
    val steps = listOf("main" to 0, "main" to 2, "main" to 3, "wrap" to 0, "wrap" to 1, "main" to 4, "main" to 5).map { (f, i) -> at(decls, f, i) }
    // main's second statement, b = wrap(a), is off the trace, which goes through o.f instead.
    for (path in paths) assertEquals(steps, path.filter { it in steps }.distinct())
  }

  @Test
  fun `a function reached in two ways traces into the callers of each`() {
    // Sub inherits Base's get; c1 reaches it virtually on Base (or statically), c2 virtually on Sub.
    fun program(c1Call: IrStatement) = listOf(
      record("Base", methods = mapOf("get" to "Base.get")), record("Sub", listOf("Base")),
      fn("Base.get", listOf("self"), call("x", "source"), ret("x")),
      fn("c1", listOf("r"), c1Call, call(null, "sink", "e")),
      fn("c2", listOf("r"), IrVirtualCallStmt(v("e"), ref("r"), rid("Sub"), "get", listOf(), null, loc()), call(null, "sink", "e")),
    )
    // c1 reaches Base.get once virtually on Base and once statically with r as self; each run must
    // end traces at both sinks.
    for (c1Call in listOf(IrVirtualCallStmt(v("e"), ref("r"), rid("Base"), "get", listOf(), null, loc()), call("e", "Base.get", "r"))) {
      val decls = program(c1Call)
      // Sub declares no get, so c2's virtual call reaches Base.get through inheritance.
      assertEquals(setOf(at(decls, "c1", 1), at(decls, "c2", 1)), analyze(decls).getPaths().map { it.last() }.toSet())
    }
  }

  @Test
  fun `a sink trace follows the access path that reached the sink`() {
    // x is tainted itself through y, and x.f through the store; only the first route reaches sink(x).
    val decls = listOf(fn("main", listOf(), call("a", "source"), assign("y", "a"), assign("x", "y"), store("x", "f", "a"),
      call(null, "sink", "x")))
    // One path; the store x.f = a at index 3 is absent because the sink takes x itself.
    assertEquals(listOf(listOf(0, 1, 2, 4).map { at(decls, "main", it) }), analyze(decls).getPaths().map { it.distinct() })
  }

  @Test
  fun `access paths are checked against declared types`() {
    // main passes o with o.f tainted to take(p), which sinks p.f.
    fun program(paramType: IrType?) = listOf(
      record("R", fields = listOf("f")), record("T", listOf("R")), record("S", fields = listOf("g")),
      fn("take", listOf("p"), load("x", "p", "f"), call(null, "sink", "x"), paramType = paramType),
      fn("main", listOf(), call("a", "source"), store("o", "f", "a"), call(null, "take", "o")),
    )
    // No type, R and its subtype T accept o.f arriving in p; S, which has g but not f, and a
    // primitive type reject it.
    for ((type, expected) in listOf(null to true, IrRecordType(rid("R")) to true, IrRecordType(rid("T")) to true,
      IrRecordType(rid("S")) to false, IrPrimitiveType to false)) {
      assertEquals(expected, analyze(program(type)).hasPath(), "parameter type $type")
    }
  }

  @Test
  fun `access paths longer than ten fields are cut off`() {
    val decls = listOf(fn("main", listOf(), call("a", "source"), call(null, "sink", "a")))
    // sourcePath taints a through the fields f0 to f9; sinks take any access path, so ten fields
    // still reach sink(a) and eleven do not.
    assertTrue(analyze(decls, Taint(true, List(10) { fld("f$it") })).hasPath())
    assertFalse(analyze(decls, Taint(true, List(11) { fld("f$it") })).hasPath())
  }

  @Test
  fun `backward edges are followed only after a field store and never into globals`() {
    // alias(x, y) links both ways; after y.f = a the taint goes back to x, so x.f reaches the sink.
    fun program(x: String) = listOf(
      IrGlobalVarDecl(v("G"), null),
      fn("main", listOf(), call(null, "alias", x, "y"), call("a", "source"), store("y", "f", "a"), load("z", x, "f"), call(null, "sink", "z")),
    )
    // x is a local and the backward edge reaches it; with the global G in its place there is no
    // trace.
    assertTrue(analyze(program("x")).hasPath())
    assertFalse(analyze(program("G")).hasPath())
    // A plain tainted y does not flow back to x.
    val plain = listOf(fn("main", listOf(), call("y", "source"), call(null, "alias", "x", "y"), call(null, "sink", "x")))
    // With no field store after the alias, taint on y never reaches x.
    assertFalse(analyze(plain).hasPath())
  }

  @Test
  fun `recursive functions end and pass taint on`() {
    // f and g call each other; the source inside f returns through g to main's sink.
    val decls = listOf(
      fn("f", listOf("p"), call("t", "source"), call("r", "g", "p"), ret("t")),
      fn("g", listOf("q"), call("s", "f", "q"), ret("s")),
      fn("main", listOf(), call("b", "g", "c"), call(null, "sink", "b")),
    )
    val ifds = analyze(decls)
    // Reaching this assertion shows the analysis of the mutual recursion ends.
    assertTrue(ifds.hasPath())
    assertEquals(setOf("f", "g", "main").map(::fid).toSet(), ifds.getRefinedFunctions())
    // A source in main passed into the recursion comes back from g as its result.
    val through = listOf(
      fn("f", listOf("p"), call("r", "g", "p"), ret("p")),
      fn("g", listOf("q"), call("s", "f", "q"), ret("s")),
      fn("main", listOf(), call("a", "source"), call("b", "g", "a"), call(null, "sink", "b")),
    )
    // g passes q to f, which returns p, so a comes back as b.
    assertTrue(analyze(through).hasPath())
  }
}
