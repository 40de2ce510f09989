/*
 * Checks the backend's document write guard for three callers: the local client, a client id that
 * never joined, and a guest that joined with the READ_ONLY answer. The local client must pass, and
 * the other two must fail. For the read-only guest, a real edit must also be refused.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.permissions.impl.BackendDocumentWriteAccessGuard
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendDocumentWriteAccessGuardTest {
  private val fixture = GuestFixture()

  @AfterEach
  fun close() = fixture.close()

  @Test
  fun `the guard lets the local user write and fails a client with no project or without write access`() {
    val guest = fixture.guest(answer = "READ_ONLY")
    val document = FileDocumentManager.getInstance().getDocument(fixture.file("a.txt", "x"))!!
    // The guard is picked out of the registered DocumentWriteAccessGuard extensions by type, so
    // single() fails if it is registered twice or not at all.
    val guard = DocumentWriteAccessGuard.EP_NAME.extensionList.single { it is BackendDocumentWriteAccessGuard }

    assertTrue(guard.isWritable(document).isSuccess)
    // "stranger" never joined the fixture, so it has no project session, and the guard must still
    // fail it.
    ClientId.withClientId(ClientId("stranger")) { assertFalse(guard.isWritable(document).isSuccess) }
    ClientId.withClientId(guest.clientId) {
      assertFalse(guard.isWritable(document).isSuccess)
      // Beyond the guard's result, an actual insert by the read-only guest must raise
      // ReadOnlyModificationException.
      assertThrows(ReadOnlyModificationException::class.java) { document.insertString(0, "y") }
    }
  }
}
