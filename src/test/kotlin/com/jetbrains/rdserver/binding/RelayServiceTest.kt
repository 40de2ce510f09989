/*
 * Checks RelayService against the TURN url set in the project's TurnServerSettings. The first test
 * starts the relay on loopback and shows that a second start returns the same uri. It then
 * terminates all sessions and waits until the relayed UDP port can be bound again. The second test
 * shows that a url which does not parse makes the start future fail and leaves no first uri.
 */
package com.jetbrains.rdserver.binding

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class RelayServiceTest {
  private val loopback = InetAddress.getLoopbackAddress()

  @Test
  fun `relay is allocated on loopback once and ends with terminateAllSessions`() = GuestFixture().use { fixture ->
    TurnServerSettings.getInstance(fixture.project).url = "turn:${loopback.hostAddress}:3478"
    val relay = fixture.project.service<RelayService>()
    val uri = relay.startServer().toCompletableFuture().get(10, TimeUnit.SECONDS)
    assertTrue(uri.toString().startsWith(loopback.hostAddress), uri.toString())
    // A second start gives the same uri, so the relay is allocated only once.
    assertEquals(uri, relay.startServer().toCompletableFuture().get(10, TimeUnit.SECONDS))
    assertNotNull(relay.getSessionId())
    assertNotNull(relay.getSessionInfo(uri))

    var stopped = false
    // Set by stopSignal and checked right after terminateAllSessions returns.
    relay.stopSignal.advise(Lifetime.Eternal) { stopped = true }
    relay.terminateAllSessions()
    assertTrue(stopped)
    assertNull(relay.getFirstUri())
    // the relayed port is free again once the relay's reader has let go of its closed socket
    val port = uri.toString().removePrefix(loopback.hostAddress).toInt()
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    // Binding a DatagramSocket fails while the relay still holds the port. Each successful probe
    // closes its socket at once, and failed probes are retried every 20 ms for up to 5 seconds.
    while (runCatching { DatagramSocket(port, loopback).close() }.isFailure) {
      assertTrue(System.nanoTime() < deadline, "relay socket still bound")
      Thread.sleep(20)
    }
  }

  @Test
  fun `a TURN url that does not parse fails the start and records no endpoint`() = GuestFixture().use { fixture ->
    TurnServerSettings.getInstance(fixture.project).url = "not a turn url"
    val relay = fixture.project.service<RelayService>()
    // get wraps the start's failure in an ExecutionException.
    assertThrows(ExecutionException::class.java) { relay.startServer().toCompletableFuture().get(10, TimeUnit.SECONDS) }
    assertNull(relay.getFirstUri())
  }
}
