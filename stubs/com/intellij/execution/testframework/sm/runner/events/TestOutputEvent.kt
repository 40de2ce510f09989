// Stand-in for the host IDE platform: a piece of a test's output and its kind (stdout, stderr, system).
package com.intellij.execution.testframework.sm.runner.events

import com.intellij.openapi.util.Key

class TestOutputEvent(val text: String, val outputType: Key<*>)
