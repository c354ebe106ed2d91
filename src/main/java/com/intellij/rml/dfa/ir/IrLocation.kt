package com.intellij.rml.dfa.ir

/**
 * A span of a source file. A stub location stands for no real source text, like that of a
 * statement a transformation adds.
 */
data class IrLocation(val filePath: String, val startOffset: Int, val endOffset: Int, val isStub: Boolean = false) {
  override fun toString(): String = "$filePath:$startOffset-$endOffset"
}

/**
 * A stub location with an empty path and zero offsets, for statements that have no source text.
 */
val irEmptyLocation: IrLocation = IrLocation("", 0, 0, isStub = true)
