package com.jetbrains.rdserver.tests

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestRunStartListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession

/** The test runs shown to a guest: their events reach the guest's models under the guest's client id. */
class BackendTestsContentHost(val session: GuestProjectSession) {
  /** Each test run started in the project goes to the guest's solution while it and the session last. */
  init {
    session.project.messageBus.connect(session.lifetime.createNestedDisposable())
      .subscribe(SMTestRunStartListener.TOPIC, SMTestRunStartListener { root, lifetime ->
        val run = lifetime.intersect(session.lifetime)
        val model = TestsRunContentModel()
        val id = root.toMyTestProxy().id
        session.solution.testRuns[id] = model
        run.onTermination { session.solution.testRuns.remove(id) }
        showTestRun(model, run)
      })
  }

  /** A test run is shown to the guest in [model]: the run's events go there until [lifetime] ends. */
  fun showTestRun(model: TestsRunContentModel, lifetime: Lifetime) {
    session.project.messageBus.connect(lifetime.createNestedDisposable())
      .subscribe(SMTRunnerEventsListener.TEST_STATUS, BindWithModelListener(this, model))
  }
}
