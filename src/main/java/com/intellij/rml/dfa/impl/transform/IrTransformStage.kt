package com.intellij.rml.dfa.impl.transform

import com.intellij.rml.dfa.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.utils.RMLOptions

/** One rewriting of the IR, applied to each top-level declaration on its own. */
interface IrTransformStage {
  val name: String

  /**
   * Returns the declaration to use in place of [decl].
   */
  fun transform(decl: IrTopLevelDecl, options: RMLOptions): IrTopLevelDecl
}
