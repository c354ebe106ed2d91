package com.intellij.rml.dfa.impl.relations;

import com.intellij.rml.dfa.impl.bdd.BddManager;
import com.intellij.rml.dfa.impl.domains.Domain;
import com.intellij.rml.dfa.impl.domains.DomainType;
import com.intellij.rml.dfa.utils.Cancellation;

/**
 * Makes relations over one BDD manager and one symbol table.
 */
public interface IRelationsManager {
  BddManager getBDDManager();

  /** The relation as the relations repository keeps it under {@code relname}. */
  IRelation makeRepositoryRelation(IRelation relation, String relname);

  /** {@code base} without {@code sub}, plus {@code add}. */
  IRelation makeSubIncrementalRelation(IRelation base, IRelation add, IRelation sub, Cancellation cancellation);

  IRelation makeEmptyRelation(Domain[] domains);

  /** An empty relation over each type's next unused domain. */
  IRelation makeEmptyRelation(DomainType[] types);

  IRelation makeEmptyRelation(Domain[] domains, boolean isFull);

  IRelation makeSingleTuple(Domain domain, int value);

  /**
   * values[i] is the value of domains[i].
   */
  IRelation makeSingleTuple(Domain[] domains, int[] values);

  IRelation makeSingleTuple(DomainType type, int value);

  /** Pairs each mask of {@code maskDomain} with the indices of its bits that are set. */
  IRelation makeBinaryExpansion(Domain maskDomain, Domain bitDomain, Cancellation cancellation);

  /** The attributes of the domain's type whose keys match {@code regexpr}. */
  IRelation makeRegExprSet(Domain domain, String regexpr, Cancellation cancellation);

  IRelation makeEqual(Domain domain1, Domain domain2, Cancellation cancellation);

  /**
   * With equ set, equal values are included as well.
   */
  IRelation makeLess(Domain domain1, Domain domain2, boolean equ, Cancellation cancellation);

  IRelation makeGreater(Domain domain1, Domain domain2, boolean equ, Cancellation cancellation);

  IRelation makeLess(Domain domain, int value, boolean equ, Cancellation cancellation);

  IRelation makeGreater(Domain domain, int value, boolean equ, Cancellation cancellation);
}
