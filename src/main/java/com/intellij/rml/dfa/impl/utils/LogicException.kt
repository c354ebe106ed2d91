package com.intellij.rml.dfa.impl.utils

/** A state the code's own logic should never reach. */
class LogicException(message: String) : RuntimeException(message)
