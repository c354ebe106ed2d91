package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.impl.ir.cfg.DfaValue
import com.intellij.rml.dfa.ir.IrLocation

/** Statements are compared by identity, so equal-looking statements at two places stay apart. */
abstract class IrStatement(val location: IrLocation) {
  /** Builds this statement anew from its parts, each passed through [m] in the order of their indices. */
  internal abstract fun rebuild(m: IrPartMapper): IrStatement

  /**
   * A fresh mapper for each clone, so every statement numbers its var IDs from 0.
   */
  fun clone(cloner: IrCloner): IrStatement = rebuild(CloningMapper(cloner) { VarIDContext(this, it) })
}

/** A statement that assigns [result], when there is one; the result is the statement's first var ID. */
abstract class IrAssignmentLikeStmt(location: IrLocation) : IrStatement(location) {
  abstract val result: IrVarID?
}

class IrLocalVarDeclarationStmt(val name: IrVarID, val isTempVar: Boolean, location: IrLocation) : IrStatement(location) {
  /**
   * The name is part 0 with the Declared role, so cloneVarID rather than cloneResultVarID sees it.
   */
  override fun rebuild(m: IrPartMapper) = IrLocalVarDeclarationStmt(m.declared(name), isTempVar, m.location(location))
}

class IrAssignmentStmt(override val result: IrVarID, val value: IrExpr, location: IrLocation) : IrAssignmentLikeStmt(location) {
  /**
   * The result is index 0; a variable reference as value is index 1.
   */
  override fun rebuild(m: IrPartMapper) = IrAssignmentStmt(m.result(result), m.expr(value), m.location(location))
}

class IrAssignmentOfConditionStmt(override val result: IrVarID, val condition: IrCondition, location: IrLocation) : IrAssignmentLikeStmt(location) {
  /**
   * The condition's var IDs follow the result: left side, then right.
   */
  override fun rebuild(m: IrPartMapper) = IrAssignmentOfConditionStmt(m.result(result), m.condition(condition), m.location(location))
}

/** result = receiver.field */
class IrLoadStmt(
  override val result: IrVarID,
  val receiver: IrVarID,
  val receiverDeclaredRecord: IrRecordID?,
  val field: IrFieldID,
  location: IrLocation,
) : IrAssignmentLikeStmt(location) {
  /**
   * The receiver is the only part after the result. Field and declared record are kept as they
   * are.
   */
  override fun rebuild(m: IrPartMapper) = IrLoadStmt(m.result(result), m.read(receiver), receiverDeclaredRecord, field, m.location(location))
}

/** receiver.field = value */
class IrStoreStmt(
  val receiver: IrVarID,
  val receiverDeclaredRecord: IrRecordID?,
  val field: IrFieldID,
  val value: IrExpr,
  location: IrLocation,
) : IrStatement(location) {
  override fun rebuild(m: IrPartMapper) = IrStoreStmt(m.read(receiver), receiverDeclaredRecord, field, m.expr(value), m.location(location))
}

/** Copies the fields of record [source] into [dest]. */
class IrCopyStmt(val source: IrVarID, val dest: IrVarID, val record: IrRecordID, location: IrLocation) : IrStatement(location) {
  /**
   * Both are passed as reads, source at index 0 and dest at 1.
   */
  override fun rebuild(m: IrPartMapper) = IrCopyStmt(m.read(source), m.read(dest), record, m.location(location))
}

/** result = map[key] */
class IrMapGetStmt(
  override val result: IrVarID?,
  val map: IrVarID,
  val key: IrExpr,
  val valueDeclaredType: IrType?,
  location: IrLocation,
) : IrAssignmentLikeStmt(location) {
  /**
   * With no result, map becomes index 0, and every later part moves down by one.
   */
  override fun rebuild(m: IrPartMapper) = IrMapGetStmt(result?.let(m::result), m.read(map), m.expr(key), valueDeclaredType, m.location(location))
}

/** map[key] = value */
class IrMapSetStmt(val map: IrVarID, val key: IrExpr, val value: IrVarID, location: IrLocation) : IrStatement(location) {
  override fun rebuild(m: IrPartMapper) = IrMapSetStmt(m.read(map), m.expr(key), m.read(value), m.location(location))
}

/** Execution goes on past this statement only where [condition] holds. */
class IrRequirementStmt(val condition: IrCondition, location: IrLocation) : IrStatement(location) {
  /**
   * There is no result, so the condition's var IDs start at index 0.
   */
  override fun rebuild(m: IrPartMapper) = IrRequirementStmt(m.condition(condition), m.location(location))
}

class IrNewRecordInstanceStmt(override val result: IrVarID?, val record: IrRecordID, location: IrLocation) : IrAssignmentLikeStmt(location) {
  /**
   * The result is the only possible part, so without one the statement has no var ID parts.
   */
  override fun rebuild(m: IrPartMapper) = IrNewRecordInstanceStmt(result?.let(m::result), record, m.location(location))
}

class IrNewArrayStmt(override val result: IrVarID?, val length: IrExpr, location: IrLocation) : IrAssignmentLikeStmt(location) {
  override fun rebuild(m: IrPartMapper) = IrNewArrayStmt(result?.let(m::result), m.expr(length), m.location(location))
}

/** result = *reference */
class IrLoadRefStmt(override val result: IrVarID?, val reference: IrVarID, location: IrLocation) : IrAssignmentLikeStmt(location) {
  override fun rebuild(m: IrPartMapper) = IrLoadRefStmt(result?.let(m::result), m.read(reference), m.location(location))
}

/** *reference = value */
class IrStoreRefStmt(val reference: IrVarID, val value: IrExpr, location: IrLocation) : IrStatement(location) {
  override fun rebuild(m: IrPartMapper) = IrStoreRefStmt(m.read(reference), m.expr(value), m.location(location))
}

/** result = &variable */
class IrGetReferenceStmt(
  override val result: IrVarID?,
  val variable: IrVarID,
  val referenceKind: IrReferenceKind,
  location: IrLocation,
) : IrAssignmentLikeStmt(location) {
  /**
   * The variable whose reference is taken is passed as a read, whatever referenceKind is.
   */
  override fun rebuild(m: IrPartMapper) = IrGetReferenceStmt(result?.let(m::result), m.read(variable), referenceKind, m.location(location))
}

class IrStaticCallStmt(
  override val result: IrVarID?,
  val callee: IrFunctionID,
  val arguments: List<IrExpr>,
  val returnType: IrType?,
  location: IrLocation,
) : IrAssignmentLikeStmt(location) {
  /**
   * Arguments are numbered in list order after the result. A constant argument takes no index.
   */
  override fun rebuild(m: IrPartMapper) = IrStaticCallStmt(result?.let(m::result), callee, m.exprs(arguments), returnType, m.location(location))
}

/** Calls the method of [signature] that the record of [receiver]'s value implements. */
class IrVirtualCallStmt(
  override val result: IrVarID?,
  val receiver: IrVarRefExpr,
  val receiverDeclaredRecord: IrRecordID?,
  val signature: String,
  val arguments: List<IrExpr>,
  val returnType: IrType?,
  location: IrLocation,
) : IrAssignmentLikeStmt(location) {
  /**
   * The receiver is always a var ID, so it comes right after the result and before the arguments.
   */
  override fun rebuild(m: IrPartMapper) = IrVirtualCallStmt(
    result?.let(m::result), m.ref(receiver), receiverDeclaredRecord, signature, m.exprs(arguments), returnType, m.location(location),
  )
}

/** A call whose target is not known. */
class IrUnknownCallStmt(override val result: IrVarID?, val arguments: List<IrExpr>, location: IrLocation) : IrAssignmentLikeStmt(location) {
  override fun rebuild(m: IrPartMapper) = IrUnknownCallStmt(result?.let(m::result), m.exprs(arguments), m.location(location))
}

class IrReturnStmt(val value: IrExpr, location: IrLocation) : IrStatement(location) {
  override fun rebuild(m: IrPartMapper) = IrReturnStmt(m.expr(value), m.location(location))
}

/** From here on [variable] holds a value of [type]. */
class IrCastStmt(val variable: IrVarID, val type: IrType, location: IrLocation) : IrStatement(location) {
  /**
   * Only the variable is mapped; the target type is kept.
   */
  override fun rebuild(m: IrPartMapper) = IrCastStmt(m.read(variable), type, m.location(location))
}

/** result takes the value of any of [exprs], as where control flow paths meet. */
class IrJoinStatement(override val result: IrVarID, val exprs: List<IrExpr>, location: IrLocation) : IrAssignmentLikeStmt(location) {
  /**
   * Each incoming variable reference is a read, e.g. result at 0 and two references at 1 and 2.
   */
  override fun rebuild(m: IrPartMapper) = IrJoinStatement(m.result(result), m.exprs(exprs), m.location(location))
}

/** [variable]'s value may from here on be changed by code the analysis does not see. */
class IrUncontrolledVarStmt(val variable: IrVarID, location: IrLocation) : IrStatement(location) {
  override fun rebuild(m: IrPartMapper) = IrUncontrolledVarStmt(m.read(variable), m.location(location))
}

/** What was known about [variable]'s value no longer holds. */
class IrVarInvalidationStmt(val variable: IrVarID, location: IrLocation) : IrStatement(location) {
  override fun rebuild(m: IrPartMapper) = IrVarInvalidationStmt(m.read(variable), m.location(location))
}

class IrVarDereferenceStmt(
  val variable: IrVarID,
  val requireNotNullAfterDereference: Boolean,
  val warnOnNullDereference: Boolean,
  location: IrLocation,
) : IrStatement(location) {
  /**
   * Both flags are copied unchanged.
   */
  override fun rebuild(m: IrPartMapper) =
    IrVarDereferenceStmt(m.read(variable), requireNotNullAfterDereference, warnOnNullDereference, m.location(location))
}

/** result = function(values of operands) */
class IrCustomEvaluationStmt(
  override val result: IrVarID,
  val operands: List<IrVarID>,
  val function: (List<DfaValue>) -> DfaValue,
  location: IrLocation,
) : IrAssignmentLikeStmt(location) {
  /**
   * Operands are plain var IDs, each a read in list order. The copy shares the same function
   * reference.
   */
  override fun rebuild(m: IrPartMapper) = IrCustomEvaluationStmt(m.result(result), operands.map(m::read), function, m.location(location))
}

/** [variable] may hold nil here. */
class IrVarMayBeNilAssumptionStmt(val variable: IrVarID, location: IrLocation) : IrStatement(location) {
  override fun rebuild(m: IrPartMapper) = IrVarMayBeNilAssumptionStmt(m.read(variable), m.location(location))
}
