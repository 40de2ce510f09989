/*
 * Joins guests to a fixture's hosted project through its relay and checks the sessions, user list
 * and document access that the host's answers lead to. Each test opens its own fixture and closes
 * it with use, so registry answers and client connections do not outlive the test.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import example.ClientCertificates
import example.GuestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GuestJoinTest {
  @Test
  fun `a guest joins through the relay once per client, and its client's CLOSED or FAULTED ends its session`() = GuestFixture().use { fixture ->
    val users = UserManager.getInstance(fixture.project).users
    val guest = fixture.guest("guest-a")
    // The host is listed first, then each guest by its id.
    assertEquals(listOf("Host", "guest-a"), users.map { it.id })

    // a second wire of the same client is not created: its state reaches no session
    GuestClient(fixture.relay, "guest-a").use { it.send(ConnectionState.CLOSED) }
    val other = fixture.guest("guest-b")
    // The duplicate wire's CLOSED did not end guest-a's session.
    assertTrue(guest.lifetime.isAlive)
    // The count is still two after guest-b joins, so the refused duplicate wire of guest-a added
    // no session.
    assertEquals(2, ClientSessionsManager.getProjectSessions(fixture.project, false).size)
    // FAULTED ends a session just as CLOSED does.
    fixture.leave(other, ConnectionState.FAULTED)

    fixture.leave(guest)
    assertTrue(guest.isDisposed)
    assertEquals(listOf("Host"), users.map { it.id })
    // After both guests left, no client lifetimes remain, and the same id can join again with a
    // fresh session.
    assertTrue(AccessHelper.getInstance(fixture.project).clientLifetimes().isEmpty())
    assertEquals(ClientId("guest-a"), fixture.guest("guest-a").clientId)
  }

  @Test
  fun `the host's answer reaches the guest, and a client refused for its certificate pair may try again`() = GuestFixture().use { fixture ->
    // a client whose certificate pair is refused (a single certificate) is asked afresh when it tries again, below
    GuestClient(fixture.relay, "guest-p", certificates = ClientCertificates.make("guest-p", "guest-p").take(1)).close()
    val file = fixture.file("a.txt", "x")
    fun edit(guest: GuestProjectSession, text: String) {
      // Opening the file under the guest's client id puts its document into that guest's documents
      // model, which single() expects to hold exactly one entry.
      fixture.onEdt { ClientId.withClientId(guest.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) } }
      val (documentId, document) = guest.solution.documentsOperationModel.documents.entries.single()
      // Fires the change as if it came from the guest's client: an insertion of the text at offset
      // 0, replacing nothing.
      fixture.onEdt { document.change.fire(RdDocumentChange(documentId, RdTextChange(0, "", text))) }
    }
    // A guest admitted with READ_ONLY cannot change the document.
    assertThrows<ReadOnlyModificationException> { edit(fixture.guest("guest-r", answer = "READ_ONLY"), "r") }
    edit(fixture.guest("guest-w"), "w")
    // Only guest-w's edit landed: "w" inserted at offset 0 before the file's "x".
    assertEquals("wx", FileDocumentManager.getInstance().getDocument(file)!!.text)
    // The client refused earlier for its certificate pair is asked again and now joins.
    assertEquals(ClientId("guest-p"), fixture.guest("guest-p").clientId)

    Registry.setValue(GuestFixture.ANSWER, "DECLINED")
    // There is no session to wait for when the host declines, so the test waits a fixed 300 ms
    // before checking.
    GuestClient(fixture.relay, "guest-d").use { Thread.sleep(300) }
    assertNull(fixture.onEdt { ClientSessionsManager.getProjectSession(fixture.project, ClientId("guest-d")) })
  }
}
