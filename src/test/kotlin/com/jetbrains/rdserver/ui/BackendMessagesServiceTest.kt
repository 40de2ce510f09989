/*
 * Tests how message boxes are answered depending on the calling client. The TestDialog installed
 * in init records each message that reaches the platform's dialog and answers YES. An empty asked
 * list therefore means the backend answered by itself. Guests get an answer with no dialog. The
 * local client and an unattended host's controller get the platform's dialog. tearDown restores
 * the dialog, the lucky registry key and unattended mode.
 */
package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.messages.MessagesService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendMessagesServiceTest {
  private val fixture = GuestFixture()
  private val asked = ArrayList<String?>()
  private val control = LifetimeDefinition()

  init {
    // The answer is YES, so a YES result shows the platform dialog was used, and NO shows it was
    // not.
    TestDialogManager.setTestDialog(TestDialog { asked.add(it); Messages.YES })
  }

  @AfterEach
  fun tearDown() {
    TestDialogManager.setTestDialog(null)
    Registry.setValue(BackendFeelLuckyUiHelper.FEEL_LUCKY_KEY, null)
    UnattendedHostManager.getInstance().isUnattendedMode = false
    control.terminate()
    fixture.close()
  }

  private fun yesNo(clientId: ClientId) = ClientId.withClientId(clientId) {
    Messages.showYesNoDialog(fixture.project, "Delete?", "Confirm", null)
  }

  @Test
  fun `a guest's box is answered without a dialog, the local user's goes to the platform`() {
    val guest = fixture.guest()
    // A guest gets NO, and no dialog is recorded.
    assertEquals(Messages.NO, yesNo(guest.clientId))
    assertEquals(emptyList<String?>(), asked)
    // The local client's box reaches the recording dialog and gets its YES.
    assertEquals(Messages.YES, yesNo(ClientId.localId))
    assertEquals(listOf("Delete?"), asked)
  }

  @Test
  fun `a guest gets OK for an OK box, the default when lucky, else cancel`() {
    val guest = fixture.guest()
    fun show(vararg options: String, default: Int = 1) = ClientId.withClientId(guest.clientId) {
      MessagesService.getInstance().showMessageDialog(null, null, "m", "t", options, default, -1, null, null, false, null)
    }
    // With a single OK option, the guest gets its index 0.
    assertEquals(0, show("OK"))
    // With more than one option and the lucky key unset, the guest gets -1.
    assertEquals(-1, show("OK", "Cancel"))
    assertEquals(-1, show("Yes", "No", "Cancel"))
    Registry.setValue(BackendFeelLuckyUiHelper.FEEL_LUCKY_KEY, "true")
    // With the lucky key set to true, the guest gets the default index 1 instead, still without a
    // dialog.
    assertEquals(1, show("Yes", "No", "Cancel", default = 1))
    assertEquals(emptyList<String?>(), asked)
  }

  @Test
  fun `the controller of an unattended host gets the platform's dialog`() {
    val guest = fixture.guest()
    // While the guest is the controller of an unattended host, its box goes to the platform's
    // dialog like the local client's.
    UnattendedHostManager.getInstance().apply { isUnattendedMode = true; setControllerClientId(control, guest.clientId.value) }
    assertEquals(Messages.YES, yesNo(guest.clientId))
    assertEquals(listOf("Delete?"), asked)
  }
}
