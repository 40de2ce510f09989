package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostProjectService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedClientJoinTest {
  private val manager = UnattendedHostManager.getInstance()

  @Test
  fun `on an unattended host a guest who joins with the project's token or the password becomes the controller`() = GuestFixture().use { fixture ->
    manager.isUnattendedMode = true
    manager.password = "secret"
    try {
      val token = UnattendedHostProjectService.getInstance(fixture.project).createOrGetSingleUseConnectionToken()
      val controller = fixture.guest("guest-token", mapOf("flags" to "1", "token" to token))
      assertTrue(manager.isControllerClientId(controller.clientId))
      val uiModel = controller.appSession.getService(BackendPopupModelHost::class.java).uiModel
      assertEquals(controller.solution.protocols.values.single(), uiModel.clientProtocols[controller.clientId])

      // the token is spent; without flag 1 the password is not looked at
      fixture.guest("guest-late", mapOf("flags" to "1", "token" to token))
      fixture.guest("guest-unflagged", mapOf("password" to "secret"))
      assertTrue(manager.isControllerClientId(controller.clientId))
      fixture.leave(controller)
      assertFalse(manager.isControllerClientId(controller.clientId))
      assertFalse(manager.isControllerClientId(ClientId("guest-late")))

      assertTrue(manager.isControllerClientId(fixture.guest("guest-password", mapOf("flags" to "1", "password" to "secret")).clientId))
    }
    finally {
      manager.isUnattendedMode = false
      manager.password = null
    }
  }
}
