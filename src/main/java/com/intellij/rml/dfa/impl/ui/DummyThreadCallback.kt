package com.intellij.rml.dfa.impl.ui

import com.intellij.rml.dfa.utils.Cancellation

/** A callback for work that has no user interface to report to and that nobody cancels. */
class DummyThreadCallback : Cancellation()
