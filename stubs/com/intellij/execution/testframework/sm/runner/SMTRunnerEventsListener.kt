// Stand-in for the host IDE platform: the events of a test run, published on the project's message bus.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic

interface SMTRunnerEventsListener {
  fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {}
  fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {}
  fun onRootPresentationAdded(testsRoot: SMTestProxy.SMRootTestProxy, rootName: String?, comment: String?, rootLocation: String?) {}
  fun onSuiteTreeStarted(suite: SMTestProxy?, nodeId: String?, parentNodeId: String?) {}
  fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?, isSuite: Boolean, nodeId: String?, parentNodeId: String?) {}
  fun onSuiteTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy, suiteName: String) {}
  fun onBuildTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy) {}
  /**
   * In this stub, the overloads that take node ids have empty bodies, whereas the platform's
   * defaults pass the call on to the overload without ids; a listener that overrides only the
   * short form is not reached through them here.
   */
  fun onSuiteStarted(suite: SMTestProxy, nodeId: String?, parentNodeId: String?) {}
  fun onSuiteStarted(suite: SMTestProxy) {}
  fun onTestStarted(test: SMTestProxy, nodeId: String?, parentNodeId: String?) {}
  fun onTestStarted(test: SMTestProxy) {}
  fun onTestFinished(test: SMTestProxy, nodeId: String?) {}
  fun onTestFinished(test: SMTestProxy) {}
  fun onTestFailed(test: SMTestProxy, nodeId: String?) {}
  fun onTestFailed(test: SMTestProxy) {}
  fun onTestIgnored(test: SMTestProxy, nodeId: String?) {}
  fun onTestIgnored(test: SMTestProxy) {}
  fun onSuiteFinished(suite: SMTestProxy, nodeId: String?) {}
  fun onSuiteFinished(suite: SMTestProxy) {}
  fun onTestOutput(proxy: SMTestProxy, event: TestOutputEvent) {}
  fun onUncapturedOutput(proxy: SMTestProxy, text: String, type: Key<*>) {}

  companion object {
    @JvmField
    val TEST_STATUS = Topic("test status", SMTRunnerEventsListener::class.java)
  }
}

open class SMTRunnerEventsAdapter : SMTRunnerEventsListener
