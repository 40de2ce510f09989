// Stand-in for the host IDE platform: a test run started in a project. Its start, with the lifetime of its content,
// is told to the project's listeners; then its events go on SMTRunnerEventsListener.TEST_STATUS.
package com.intellij.execution.testframework.sm.runner

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

fun interface SMTestRunStartListener {
  fun testRunStarted(root: SMTestProxy.SMRootTestProxy, lifetime: Lifetime)

  companion object {
    @JvmField
    val TOPIC = Topic("test run start", SMTestRunStartListener::class.java)
  }
}

/** Starts a test run in [project] whose content lasts until [lifetime] ends: its root, testing started. */
fun startTestRun(project: Project, lifetime: Lifetime): SMTestProxy.SMRootTestProxy = SMTestProxy.SMRootTestProxy().also {
  project.messageBus.syncPublisher(SMTestRunStartListener.TOPIC).testRunStarted(it, lifetime)
  project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS).onTestingStarted(it)
}
