/*
 * Checks that in unattended mode a guest becomes the controlling client only when its join
 * parameters carry flags "1" together with the matching password. It also checks that the
 * controller's protocol is published to the popup UI model under its client id, and that control
 * ends when the guest leaves. The test changes state on the shared manager instance, so the
 * finally block resets mode and password for later tests.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedClientJoinTest {
  /**
   * A getter rather than a stored value, so each access asks for the current application-level
   * instance.
   */
  private val manager get() = UnattendedHostManager.getInstance()

  @Test
  fun `on an unattended host a guest who joins with the password and flag 1 becomes the controller`() = GuestFixture().use { fixture ->
    manager.isUnattendedMode = true
    manager.password = "secret"
    try {
      // without flag 1 the password is not looked at
      fixture.guest("guest-unflagged", mapOf("password" to "secret"))
      assertFalse(manager.isControllerClientId(ClientId("guest-unflagged")))

      val controller = fixture.guest("guest-password", mapOf("flags" to "1", "password" to "secret"))
      assertTrue(manager.isControllerClientId(controller.clientId))
      val uiModel = controller.appSession.getService(BackendPopupModelHost::class.java).uiModel
      // The controller's single solution protocol must be the entry stored for its client id in
      // the popup model.
      assertEquals(controller.solution.protocols.values.single(), uiModel.clientProtocols[controller.clientId])
      fixture.leave(controller)
      assertFalse(manager.isControllerClientId(controller.clientId))
    }
    finally {
      manager.isUnattendedMode = false
      manager.password = null
    }
  }
}
