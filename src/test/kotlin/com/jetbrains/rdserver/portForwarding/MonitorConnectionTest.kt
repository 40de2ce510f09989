/*
 * Tests the port-forwarding monitor from the application side of a socket. forward opens a
 * loopback listener and registers an RdConnection to its port in the guest's forwardedConnections
 * map under "c1". It then collects every byte chunk sent toward the client and hands the accepted
 * socket to the test. One test writes bytes and half-closes. The other removes the map entry, then
 * adds a connection to a port whose listener is already closed.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class MonitorConnectionTest {
  /** The guest's client opens a connection to a port listened on here. */
  private fun forward(guest: GuestProjectSession, test: (app: java.net.Socket, connection: RdConnection, received: LinkedBlockingQueue<ByteArray>) -> Unit) =
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
      server.soTimeout = 5000
      // Port 0 lets the OS pick a free port, so the connection is given the port actually bound.
      val connection = RdConnection(server.localPort)
      val received = LinkedBlockingQueue<ByteArray>()
      connection.sendToClient.advise(Lifetime.Eternal) { received.add(it) }
      guest.solution.forwardedConnections["c1"] = connection
      server.accept().use { app -> test(app, connection, received) }
    }

  /**
   * Polls every 10 ms for up to five seconds before asserting, so a connection that never closes
   * fails the test instead of hanging it.
   */
  private fun awaitClosed(connection: RdConnection) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    while (!connection.closed.value && System.nanoTime() < deadline) Thread.sleep(10)
    assertTrue(connection.closed.value)
  }

  @Test
  fun `bytes from the forwarded socket reach the client and EOF closes the connection`() = GuestFixture().use { fixture ->
    forward(fixture.guest()) { app, connection, received ->
      app.getOutputStream().write("hello".toByteArray())
      assertEquals("hello", String(received.poll(5, TimeUnit.SECONDS)!!))
      // Half-closing the app's output gives the monitor end of stream, which must close the
      // connection.
      app.shutdownOutput()
      awaitClosed(connection)
      // read returning -1 shows the monitor also closed its side of the socket.
      assertEquals(-1, app.getInputStream().read())
    }
  }

  @Test
  fun `the client dropping the connection stops the monitor and closes it, and one to a port nobody listens on is closed`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    forward(guest) { app, connection, received ->
      guest.solution.forwardedConnections.remove("c1")
      awaitClosed(connection)
      assertEquals(-1, app.getInputStream().read())
      assertTrue(received.isEmpty())
    }
    // The listener is closed by use before the connection is built, so nothing listens on that
    // port.
    val unlistened = RdConnection(ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort })
    guest.solution.forwardedConnections["c2"] = unlistened
    // Checked at once with no wait, so the connection must already be closed by the time the map
    // assignment returns.
    assertTrue(unlistened.closed.value)
  }
}
