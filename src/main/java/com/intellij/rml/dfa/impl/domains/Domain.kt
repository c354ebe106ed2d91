package com.intellij.rml.dfa.impl.domains

import java.io.DataInput
import java.io.DataOutput

/**
 * One column slot of a [DomainType]: a block of BDD variables starting at [firstVar]. Domains are
 * ordered by their variable position.
 */
class Domain internal constructor(val type: DomainType, val order: Int, val firstVar: Int) : Comparable<Domain> {
  /**
   * Domains compare by firstVar, not order. A1 sorts before B0, and every special last domain
   * sorts after all others.
   */
  override fun compareTo(other: Domain): Int = firstVar.compareTo(other.firstVar)

  fun save(stream: DataOutput) {
    stream.writeInt(type.index)
    stream.writeInt(order)
  }

  override fun toString(): String = "${type.name}$order"

  companion object {
    fun load(typeManager: DomainTypeManager, stream: DataInput): Domain {
      val type = typeManager.getDomainType(stream.readInt())
      val order = stream.readInt()
      // An order equal to domainsCount can only come from a special last domain, which getDomain
      // cannot return.
      return if (order == type.domainsCount) type.getSpecialLastDomain() else type.getDomain(order)
    }
  }
}
