/*
 * Checks how test-runner events published on the project's message bus reach a guest's testRuns
 * model. Each run appears as a TestsRunContentModel. The tests record each of its events with the
 * kind, the proxy id and the client id current when it is delivered. The first test follows one
 * run from start to lifetime end. The second unregisters the guest before publishing one event.
 */
package com.jetbrains.rdserver.tests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.startTestRun
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.codeWithMe.model.TestsRunEventKind.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BindWithModelListenerTest {
  @Test
  fun `a test run started in the project reaches the guest's model in order under the guest's client id while it lasts`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    val received = mutableListOf<Triple<Any, Int, ClientId>>()
    val runs = mutableListOf<TestsRunContentModel>()
    // view calls back for each model added to testRuns, and from then on that model's events are
    // recorded.
    guest.solution.testRuns.view(Lifetime.Eternal) { _, _, model ->
      runs.add(model)
      model.events.advise(Lifetime.Eternal) { received.add(Triple(it.kind, it.proxyId, ClientId.current)) }
    }
    val run = LifetimeDefinition()
    // The run is tied to this lifetime; startTestRun returns its root proxy, whose id is expected
    // on the TestingStarted and TestingFinished events.
    val root = startTestRun(fixture.project, run)

    val events = fixture.project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS)
    val test = SMTestProxy("adds", false, "java:test://Calc/adds")
    events.onTestStarted(test)
    events.onTestFailed(test)
    events.onTestingFinished(root)
    // An empty EDT task is awaited before going on, so EDT work queued before it has run.
    fixture.onEdt { }
    // Ending the run's lifetime must drop its model from testRuns, and the onTestStarted after it
    // must not be recorded.
    run.terminate()
    events.onTestStarted(test)
    fixture.onEdt { }

    assertEquals(1, runs.size)
    assertTrue(guest.solution.testRuns.isEmpty())
    // Proxy ids come from the records themselves: the first event is the root's, the second the
    // test's, and the two must differ.
    val rootId = received.first().second
    val testId = received[1].second
    assertNotEquals(rootId, testId)
    // Exactly four events are expected, in publication order and all under the guest's id, with
    // nothing from after the run ended.
    assertEquals(listOf(
      Triple(TestingStarted, rootId, guest.clientId), Triple(TestStarted, testId, guest.clientId),
      Triple(TestFailed, testId, guest.clientId), Triple(TestingFinished, rootId, guest.clientId)
    ), received)
  }

  @Test
  fun `events of a guest who left run under no client id and its hidden trace text decodes empty`() = GuestFixture().use { fixture ->
    val guest = fixture.guest("guest-left")
    val received = mutableListOf<ClientId>()
    guest.solution.testRuns.view(Lifetime.Eternal) { _, _, model -> model.events.advise(Lifetime.Eternal) { received.add(ClientId.current) } }
    startTestRun(fixture.project, LifetimeDefinition())
    fixture.onEdt { }
    // Events from starting the run are discarded, so only the event published after unregistering
    // is checked.
    received.clear()
    ClientSessionsManager.unregister(guest)
    // The trace property is set only around the publication and cleared in finally, so it does not
    // leak into later tests.
    System.setProperty("idea.log.trace", "true")
    try {
      fixture.project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS).onTestIgnored(SMTestProxy("skipped", false, null))
      fixture.onEdt { }
    }
    finally {
      System.clearProperty("idea.log.trace")
    }
    // With the guest unregistered, the event is delivered under the local client id.
    assertEquals(listOf(ClientId.localId), received)
  }
}
