/*
 * Drives UnattendedClientJoin for guests that join over an example wire and checks when a guest
 * becomes the unattended host's controller. join builds a connection with an optional token and
 * gives it a client certificate. It then moves the connection to CONNECTED on the EDT, puts a
 * protocol into a solution model and runs the join. Afterwards it checks that the UI automation
 * model holds the protocol and that the listener manager fired once for the client. The test
 * spends a single-use token and shows that a second use and a join without flag 1 grant no
 * control. It also shows that control ends with the controller's connection lifetime.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.platform.codeWithMe.clients.ClientFlags
import com.jetbrains.rd.platform.codeWithMe.clients.ClientFlagsSource
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostProjectService
import example.ClientCertificates
import example.ExampleWire
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedClientJoinTest {
  private fun GuestFixture.join(id: String, token: String?, flags: Int): ClientSession {
    // The token may be null. The connection's lifetimeDefinition is also handed to
    // UnattendedClientJoin, and the test later ends control by terminating it.
    val connection = ClientSession(AccessHelper.getInstance(project), LifetimeDefinition(), ExampleWire(id), token = token)
    // The certificate uses the same id for both of its arguments.
    connection.clientRef.element = ClientCertificateInfo(ClientCertificates.make(id, id))
    onEdt { ConnectionStateTask(connection, ConnectionState.CONNECTED).run() }
    val protocol = Protocol(id)
    // A solution named "solution" whose protocols map holds the join's protocol under "main".
    val solutionModel = SolutionModel().apply { solutions["solution"] = Solution(protocols = ViewableMap<String, Protocol>().apply { put("main", protocol) }) }
    val uiModel = UIAutomationInteractionModel()
    val listeners = PerClientProtocolExtListenerManager()
    val initialized = mutableListOf<ClientId?>()
    // Records every ClientId that listenersInitialized fires. It is advised on Eternal, so the
    // list only grows during this call.
    listeners.listenersInitialized.advise(Lifetime.Eternal) { initialized.add(it) }
    // The ClientFlagsSource answers each request with ClientFlags built from the flags argument.
    UnattendedClientJoin(AccessHelper.getInstance(project), connection.lifetimeDefinition, solutionModel, connection, Endpoint("127.0.0.1"),
                         protocol, ClientId(id), ClientFlagsSource { ClientFlags(flags) }, uiModel, listeners).invoke(project)
    onEdt {
      assertEquals(protocol, uiModel.clientProtocols[ClientId(id)])
      // Exactly one initialization, and it is for this client.
      assertEquals(listOf(ClientId(id)), initialized)
    }
    return connection
  }

  @Test
  fun `an unattended join by token makes the guest the controller`() = GuestFixture().use { fixture ->
    val manager = UnattendedHostManager.getInstance()
    val tokens = UnattendedHostProjectService.getInstance(fixture.project)
    val token = tokens.createOrGetSingleUseConnectionToken()
    // Flag 1 together with the fresh token is what the assertion below shows to grant control.
    val controller = fixture.join("guest-token", token, 1)
    assertTrue(manager.isControllerClientId(ClientId("guest-token")))

    // the token is spent; without flag 1 a valid token is not looked at
    fixture.join("guest-late", token, 1)
    // A new, unspent token, but flags 0, so the token is not considered.
    fixture.join("guest-unflagged", tokens.createOrGetSingleUseConnectionToken(), 0)
    assertFalse(manager.isControllerClientId(ClientId("guest-late")))
    assertFalse(manager.isControllerClientId(ClientId("guest-unflagged")))
    // Control stays with the first guest after both refused joins.
    assertTrue(manager.isControllerClientId(ClientId("guest-token")))

    // Terminating the controller's connection lifetime is enough to clear the controller role.
    controller.lifetimeDefinition.terminate()
    assertFalse(manager.isControllerClientId(ClientId("guest-token")))
  }
}
