package com.intellij.rml.dfa.impl.relations;

import com.intellij.rml.dfa.attributes.Attribute;
import com.intellij.rml.dfa.impl.bdd.Predicate;
import com.intellij.rml.dfa.impl.domains.Domain;
import com.intellij.rml.dfa.impl.domains.DomainType;
import com.intellij.rml.dfa.impl.symtable.MutableSymbolTable;
import com.intellij.rml.dfa.impl.symtable.SymbolTable;
import com.intellij.rml.dfa.utils.Cancellation;
import org.jetbrains.annotations.Nullable;

import java.io.DataOutput;
import java.util.List;

/**
 * A set of tuples over an ordered array of domains; each tuple value is an attribute id of the
 * domain's type in a symbol table. This view only reads the relation.
 */
public interface IImmutableRelation {
  Domain[] getDomains();

  /**
   * The index is a position in getDomains, not a domain's order within its type.
   */
  Domain getDomain(int index);

  DomainType[] getDomainTypes();

  DomainType getDomainType(int index);

  /** A relation over the same tuples and domains that can be operated on. */
  IRelation getClone();

  /** All tuples, in the relation's domain order. */
  int[][] getAllTuples();

  /** At most {@code numOfTuples} tuples (all of them for -1). */
  int[][] getAllTuples(int numOfTuples);

  /** The tuples as attributes of {@code symbolTable}. */
  Attribute[][] getAttributes(SymbolTable symbolTable);

  Attribute[][] getAttributes(int numOfTuples, SymbolTable symbolTable);

  /** Adds to {@code destTable} every attribute of {@code sourceTable} some tuple holds. */
  void copyAttributes(String relationName, SymbolTable sourceTable, MutableSymbolTable destTable);

  /**
   * This is a long because the tuple count can pass the int range when there are several domains
   * of 20 bits.
   */
  long getNumOfTuples();

  long getNumOfBDDNodes();

  boolean isEmpty();

  /** Positions (within the domain) of the bits of domain {@code index} the relation depends on. */
  List<Integer> getVarsDependencies(int index);

  Predicate generateCondition();

  /** The same relation, owned by {@code manager}. */
  IRelation makeMutableRelation(IRelationsManager manager);

  /**
   * The relation carried from {@code sourceTable} (and {@code sourceManager}, null when the source has
   * no manager to map in) into {@code destTable} and {@code destManager}, attribute ids renumbered.
   */
  IRelation migrate(@Nullable IRelationsManager sourceManager,
                    IRelationsManager destManager,
                    SymbolTable sourceTable,
                    SymbolTable destTable,
                    boolean relationMode,
                    Cancellation cancellation);

  void save(DataOutput stream);

  Object debugView();
}
