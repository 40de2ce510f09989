/*
 * Checks that a GuestConnectionHandler takes at most one wire. The first connect future is
 * expected to complete with OK and a later one with NotCreated. A handler closed before any
 * connect is expected to answer NotCreated as well. Each future is awaited for up to five seconds,
 * so a connect that never completes fails the test by timeout instead of hanging it.
 */
package com.jetbrains.rdserver.guestconnect

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.access.ConnectionRequest
import example.ExampleWire
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GuestConnectionHandlerTest {
  @Test
  fun `a guest's first supported wire connects OK, a second gets NotCreated, and none after close`() = GuestFixture().use { fixture ->
    val request = ConnectionRequest(ClientId("guest-w"), "Wanda", "asks to join")
    val handler = GuestConnectionHandler(fixture.project, request, false)
    val first = handler.connect(ExampleWire("first"), request)
    // The second wire is offered before the first future is read, so the NotCreated answer cannot
    // depend on the first connect having finished.
    val second = handler.connect(ExampleWire("second"), request)
    assertEquals(WireConnectStatus.OK, first.get(5, TimeUnit.SECONDS))
    assertEquals(WireConnectStatus.NotCreated, second.get(5, TimeUnit.SECONDS))

    // A fresh handler is used so the check shows that close alone, with no earlier wire, makes
    // connect refuse.
    val closed = GuestConnectionHandler(fixture.project, request, false)
    closed.close()
    assertEquals(WireConnectStatus.NotCreated, closed.connect(ExampleWire("late"), request).get(5, TimeUnit.SECONDS))
  }
}
