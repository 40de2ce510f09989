package com.jetbrains.rdserver.tests

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** The test runs shown to a guest: their events reach the guest's models under the guest's client id. */
class BackendTestsContentHost(val session: ClientProjectSession) {
  /** A test run is shown to the guest in [model]: the run's events go there until [lifetime] ends. */
  fun showTestRun(model: TestsRunContentModel, lifetime: Lifetime) {
    session.project.messageBus.connect(lifetime.createNestedDisposable())
      .subscribe(SMTRunnerEventsListener.TEST_STATUS, BindWithModelListener(this, model))
  }
}
