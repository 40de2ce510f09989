/*
 * Checks how the markup model contributor of a document and of an editor is found per client, and
 * how suppressing markup synchronization is scoped. The contributor is found only under the
 * guest's ClientId. Suppression tied to a lifetime ends when the lifetime terminates, and
 * suppression around a block ends when the suspending block returns. Asking without the guest's
 * ClientId throws IllegalStateException. Closing the file through the guest's manager removes the
 * contributor.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BackendMarkupHostTest {
  @Test
  fun `the markup contributor of a guest's document is found and suppression ends with its lifetime`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    val file = fixture.file("a.txt", "alpha")
    val editor = fixture.onEdt {
      ClientId.withClientId(guest.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) }
    }.map { (it as TextEditor).editor }.single()
    // Runs the action under the guest's ClientId and returns its result.
    fun <T> asGuest(action: () -> T) = ClientId.withClientId(guest.clientId, action)

    val contributor = asGuest { editor.document.markupModelContributor }!!
    assertNotNull(asGuest { editor.markupModelContributor })
    // Without the guest's ClientId no contributor is found.
    assertNull(editor.document.markupModelContributor)

    val lifetime = LifetimeDefinition()
    asGuest { editor.suppressMarkupSynchronization(lifetime, "typing") }
    assertTrue(contributor.suppressor.isSuppressed)
    lifetime.terminate()
    assertFalse(contributor.suppressor.isSuppressed)

    var suppressedInBlock = false
    // The block form suspends, so runBlocking drives it. The flag captures the suppressor's state
    // inside the block.
    asGuest { runBlocking { editor.suppressMarkupSynchronization("refactoring") { suppressedInBlock = contributor.suppressor.isSuppressed } } }
    assertTrue(suppressedInBlock)
    assertFalse(contributor.suppressor.isSuppressed)

    // the host has no contributor of its own: suppression fails
    assertThrows<IllegalStateException> { editor.suppressMarkupSynchronization(LifetimeDefinition(), "typing") }

    // the guest closes the file: its contributors go
    fixture.onEdt { GuestFileEditorManager.getInstance(guest).closeFile(file, true) }
    // After the close, the contributor is gone even under the guest's ClientId.
    assertNull(asGuest { editor.document.markupModelContributor })
  }
}
