package com.intellij.rml.dfa.impl.relations;

import com.intellij.rml.dfa.impl.domains.Domain;
import com.intellij.rml.dfa.utils.Cancellation;
import kotlin.Pair;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A relation with the operations of relational algebra. Operations return new relations and leave
 * this one as it is. The checked set operations need both sides over the same domains; the unsafe
 * ones take the union of both domain arrays.
 */
public interface IRelation extends IImmutableRelation {
  /** The same tuples over {@code newDomains}, which holds every domain of this relation. */
  IRelation extendDomains(Domain[] newDomains, @Nullable String debugInfo);

  /** The same tuples over the same domains in another order. */
  IRelation reorderDomains(Domain[] newDomains);

  /** Adds a tuple given in the relation's domain order; the array may be reordered by the call. */
  IRelation addTuple(int[] values);

  /**
   * The complement is taken within this relation's domains: the tuples over them that it does not
   * hold.
   */
  IRelation complement(Cancellation cancellation);

  IRelation intersect(IRelation relation, Cancellation cancellation);

  IRelation unsafeIntersect(IRelation relation, Cancellation cancellation);

  IRelation unite(IRelation relation, Cancellation cancellation);

  IRelation unsafeUnite(IRelation relation, Cancellation cancellation);

  /**
   * These are the tuples of this relation that are not in relation; both must be over the same
   * domains.
   */
  IRelation subtract(IRelation relation, Cancellation cancellation);

  /** Drops domain {@code index}, keeping every tuple's other values. */
  IRelation exists(int index, Cancellation cancellation);

  /**
   * Same as exists(int), naming the domain instead of its position.
   */
  IRelation exists(Domain domain, Cancellation cancellation);

  /** Keeps only {@code domain}. */
  IRelation select(Domain domain, Cancellation cancellation);

  /** Moves the values of domain {@code domainIndex} to {@code newDomain} of the same type. */
  IRelation rename(int domainIndex, Domain newDomain, Cancellation cancellation);

  /**
   * Same as rename(int, ...), naming the old domain instead of its position.
   */
  IRelation rename(Domain oldDomain, Domain newDomain, Cancellation cancellation);

  /** Moves every domain to the one at the same position of {@code newDomains}. */
  IRelation fastRename(Domain[] newDomains, Cancellation cancellation);

  /** Joins with {@code relation} on domain {@code indexInLeft} and drops that domain. */
  IRelation relprod(IRelation relation, int indexInLeft, Cancellation cancellation);

  /**
   * Same as relprod(..., int, ...), naming the joined domain instead of its position in this
   * relation.
   */
  IRelation relprod(IRelation relation, Domain domain, Cancellation cancellation);

  /** The tuples whose domain {@code index} holds {@code attribute}, without that domain. */
  IRelation project(int index, int attribute, Cancellation cancellation);

  /** Splits on the last domain {@code index}: pairs of (rest of the tuples, values of that domain). */
  List<Pair<IRelation, IRelation>> disjoin(int index, Cancellation cancellation);

  IRelation transitiveClosure(Cancellation cancellation);

  /** Numbers the tuples from {@code startingFrom} (below {@code max}) in {@code domain}. */
  IRelation addOrder(Domain domain, int startingFrom, int max, Cancellation cancellation);

  /** Same tuples over the same domains. */
  boolean equals(IRelation relation);

  boolean contains(IRelation relation, Cancellation cancellation);

  /** Releases what the relation holds; it is not used afterwards. */
  void kill();
}
