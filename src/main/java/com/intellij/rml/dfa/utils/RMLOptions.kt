package com.intellij.rml.dfa.utils

/** Options of an analysis run, handed to every IR transform stage. */
class RMLOptions
