/*
 * An attribute for an integer, keyed by its decimal text: 42 gives "42" and -7 gives "-7".
 */
package com.intellij.rml.dfa.attributes

class IntAttribute(val value: Int) : Attribute(value.toString())
