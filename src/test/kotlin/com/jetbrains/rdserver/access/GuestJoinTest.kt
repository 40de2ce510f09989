package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.GuestFixture
import example.GuestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuestJoinTest {
  @Test
  fun `a guest joins through the relay once per client, and its client's CLOSED or FAULTED ends its session`() = GuestFixture().use { fixture ->
    val users = UserManager.getInstance(fixture.project).users
    val guest = fixture.guest("guest-a")
    assertEquals(listOf("Host", "guest-a"), users.map { it.id })

    // a second wire of the same client is not created: its state reaches no session
    GuestClient(fixture.relay, "guest-a").use { it.send(ConnectionState.CLOSED) }
    val other = fixture.guest("guest-b")
    assertTrue(guest.lifetime.isAlive)
    assertEquals(2, ClientSessionsManager.getProjectSessions(fixture.project, false).size)
    fixture.leave(other, ConnectionState.FAULTED)

    fixture.leave(guest)
    assertTrue(guest.isDisposed)
    assertEquals(listOf("Host"), users.map { it.id })
    assertTrue(AccessHelper.getInstance(fixture.project).clientLifetimes().isEmpty())
    assertEquals(ClientId("guest-a"), fixture.guest("guest-a").clientId)
  }
}
