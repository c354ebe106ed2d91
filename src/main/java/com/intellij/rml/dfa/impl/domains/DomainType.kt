package com.intellij.rml.dfa.impl.domains

/**
 * A kind of values a relation column holds. Attribute types take their values from a symbol table and
 * grow up to [bitLength] bits; integer types hold plain numbers of exactly [bitLength] bits.
 */
class DomainType internal constructor(
  val index: Int,
  val name: String,
  val isIntegerType: Boolean,
  val isContextType: Boolean,
  val bitLength: Int,
  val domainsCount: Int,
) {
  /**
   * Both are set by layOut from DomainTypeManager's init. Reading them before that throws.
   */
  private lateinit var domains: List<Domain>
  private lateinit var specialLastDomain: Domain

  internal fun layOut(firstVars: List<Int>, lastDomainFirstVar: Int) {
    domains = firstVars.mapIndexed { order, firstVar -> Domain(this, order, firstVar) }
    specialLastDomain = Domain(this, domainsCount, lastDomainFirstVar)
  }

  fun getDomain(i: Int): Domain = domains[i]

  /** A domain after every other domain of every type; order values are built there. */
  fun getSpecialLastDomain(): Domain = specialLastDomain

  fun getDomainOrder(domain: Domain): Int = domain.order

  override fun toString(): String = name

  companion object {
    /** Gives each type its next unused domain: (A, A, B) gives A0, A1, B0. */
    fun getCorrespondingDomains(types: Array<DomainType>): Array<Domain> {
      val used = mutableMapOf<DomainType, Int>()
      return Array(types.size) { i ->
        val order = used.merge(types[i], 1, Int::plus)!! - 1
        types[i].getDomain(order)
      }
    }
  }
}
