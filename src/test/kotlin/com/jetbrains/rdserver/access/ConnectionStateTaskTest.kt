/*
 * Drives ConnectionStateTask through connection states for guests built from test certificates. It
 * checks the project session and per-client lifetime each state leaves behind. Each connection
 * gets its own wire and a certificate whose client id is the guest's id. Tasks run on the EDT
 * through the fixture.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import example.ClientCertificates
import example.ExampleWire
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionStateTaskTest {
  private fun GuestFixture.connection(id: String): ClientSession =
    ClientSession(AccessHelper.getInstance(project), LifetimeDefinition(), ExampleWire("wire-$id")).also {
      // The certificate's client id is what the session, the wire and the helper's lifetimes are
      // later checked against.
      it.clientRef.element = ClientCertificateInfo(ClientCertificates.make(id, "Guest $id", serialNumber = "S-$id"))
    }

  /**
   * The task runs synchronously on the EDT, so each assertion sees the state the task left.
   */
  private fun GuestFixture.run(connection: ClientSession, state: ConnectionState) = onEdt { ConnectionStateTask(connection, state).run() }

  private fun GuestFixture.sessionOf(id: String) = ClientSessionsManager.getProjectSession(project, ClientId(id))

  @Test
  fun `CONNECTED starts the guest's session and CLOSED ends it`() = GuestFixture().use { fixture ->
    val helper = AccessHelper.getInstance(fixture.project)
    val connection = fixture.connection("guest-a")
    fixture.run(connection, ConnectionState.CONNECTED)
    val session = fixture.sessionOf("guest-a") as GuestProjectSession
    // Connecting sets the guest's client id on the wire.
    assertEquals(ClientId("guest-a"), (connection.transport as ExampleWire).wireClientId)
    // The helper keeps one lifetime per connected client, keyed by client id.
    assertTrue(ClientId("guest-a") in helper.clientLifetimes())

    fixture.run(connection, ConnectionState.CLOSED)
    assertNull(fixture.sessionOf("guest-a"))
    // The earlier session object is disposed, not only unregistered.
    assertTrue(session.isDisposed)
    // After CLOSED, no client lifetime remains.
    assertTrue(helper.clientLifetimes().isEmpty())
  }

  @Test
  fun `FAULTED and DECLINED end the session, and CONNECTED after the end starts none`() = GuestFixture().use { fixture ->
    for ((index, state) in listOf(ConnectionState.FAULTED, ConnectionState.DECLINED).withIndex()) {
      val connection = fixture.connection("guest-$index")
      fixture.run(connection, ConnectionState.CONNECTED)
      fixture.run(connection, state)
      assertNull(fixture.sessionOf("guest-$index"))
      // A CONNECTED arriving after the connection ended must not bring the session back.
      fixture.run(connection, ConnectionState.CONNECTED)
      assertNull(fixture.sessionOf("guest-$index"))
    }
  }
}
