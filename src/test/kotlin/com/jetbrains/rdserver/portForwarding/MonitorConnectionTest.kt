/*
 * Tests the monitor that BackendPortForwardingModelHost starts for a forwarded RdConnection. A
 * loopback server socket plays the forwarded application. Bytes that application writes must
 * appear on the connection's sendToClient signal. The connection must become closed when the
 * application sends EOF or when the lifetime passed to forwardConnection ends. The forward helper
 * owns both the server socket and the accepted socket, and awaitClosed polls the closed flag for
 * up to five seconds rather than checking it once.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class MonitorConnectionTest {
  private fun forward(fixture: GuestFixture, lifetime: Lifetime, test: (app: java.net.Socket, connection: RdConnection, received: LinkedBlockingQueue<ByteArray>) -> Unit) =
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
      val connection = RdConnection()
      val received = LinkedBlockingQueue<ByteArray>()
      // The recorder listens on Lifetime.Eternal, so it keeps recording even after the forwarding
      // lifetime is terminated in the second test.
      connection.sendToClient.advise(Lifetime.Eternal) { received.add(it) }
      BackendPortForwardingModelHost.getInstance(fixture.project).forwardConnection(lifetime, "c1", connection, server.localPort)
      // accept blocks until forwardConnection has connected to server.localPort, so the test body
      // starts only once the forward is established.
      server.accept().use { app -> test(app, connection, received) }
    }

  private fun awaitClosed(connection: RdConnection) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    // Checks every 10 ms until the flag is set or five seconds pass; the assert below turns a
    // timeout into a failure.
    while (!connection.closed.value && System.nanoTime() < deadline) Thread.sleep(10)
    assertTrue(connection.closed.value)
  }

  @Test
  fun `bytes from the forwarded socket reach the client and EOF closes the connection`() = GuestFixture().use { fixture ->
    forward(fixture, LifetimeDefinition()) { app, connection, received ->
      app.getOutputStream().write("hello".toByteArray())
      assertEquals("hello", String(received.poll(5, TimeUnit.SECONDS)!!))
      // Half-closing the output sends EOF to the monitor while keeping the input open, so the read
      // below can see the forwarder close its side and return -1.
      app.shutdownOutput()
      awaitClosed(connection)
      assertEquals(-1, app.getInputStream().read())
    }
  }

  @Test
  fun `ending the connection's lifetime stops the monitor and closes the connection`() = GuestFixture().use { fixture ->
    val lifetime = LifetimeDefinition()
    forward(fixture, lifetime) { app, connection, received ->
      lifetime.terminate()
      awaitClosed(connection)
      assertEquals(-1, app.getInputStream().read())
      assertTrue(received.isEmpty())
    }
  }
}
