package com.intellij.rml.dfa.impl.ir

import com.intellij.rml.dfa.impl.transform.IrTransformStage
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.utils.RMLOptions

/**
 * Stages apply in list order, and each one sees only the declarations the previous stage produced.
 */
class IrProjectFactoryImpl {
  /** A new project: every declaration passed through each of [stages] in turn; [project] stays as it is. */
  fun performTransformations(project: IrProject, stages: List<IrTransformStage>, options: RMLOptions = RMLOptions()): IrProject =
    stages.fold(project) { current, stage -> IrProject(current.declarations.map { stage.transform(it, options) }) }
}
