package com.intellij.rml.dfa.impl.ir.cfg

import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock

/** A block whose statements can still be appended to while a region is built. */
internal class IrCFGBlockImpl(override val instructions: MutableList<IrStatement> = mutableListOf()) : IrCFGBlock
