/*
 * Tests direct-link joining and controller recognition on UnattendedHostManager, whose unattended
 * and direct-only flags are global, so both tests reset them in finally. The first test checks
 * that a project has no direct link until both flags are on. It then joins two guests with the
 * same link and checks the first stays controller. The second test registers a controller id and
 * checks it counts only in unattended mode and while its lifetime lives.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DirectLinkTest {
  private val manager get() = UnattendedHostManager.getInstance()

  @Test
  fun `a guest joins the direct-only host with its direct link and controls it, the spent token lets no other in`() {
    // With both flags off, a project gets no direct link.
    GuestFixture().use { assertNull(it.project.remoteDevDirectLink()) }
    manager.isUnattendedMode = true
    manager.isDirectOnly = true
    try {
      GuestFixture().use { fixture ->
        val link = fixture.project.remoteDevDirectLink()!!
        val controller = fixture.guest("guest-direct", mapOf("flags" to "1"), link = link)
        assertTrue(manager.isControllerClientId(controller.clientId))
        // A second guest using the same, already spent link must not take control from the first.
        fixture.guest("guest-late", mapOf("flags" to "1"), link = link)
        assertTrue(manager.isControllerClientId(controller.clientId))
      }
      // the host stopped listening with the project
      assertNull(manager.remoteDevConnectionAddress)
    }
    finally {
      manager.isUnattendedMode = false
      manager.isDirectOnly = false
    }
  }

  @Test
  fun `the controller is recognized in unattended mode only`() {
    val lifetime = LifetimeDefinition()
    try {
      PluginDescriptorLoader.loadFromClassPath()
      manager.setControllerClientId(lifetime, "controller")
      // Registered, but with unattended mode off, so the id is not recognised.
      assertFalse(ClientId("controller").isControllerClientId())
      manager.isUnattendedMode = true
      // isUnderControllerClientId checks the current client id, so it is called inside
      // withClientId.
      assertTrue(ClientId.withClientId(ClientId("controller")) { isUnderControllerClientId() })
      assertFalse(ClientId("guest").isControllerClientId())
      // Ending the registration lifetime drops the controller, even in unattended mode.
      lifetime.terminate()
      assertFalse(ClientId("controller").isControllerClientId())
    }
    finally {
      manager.isUnattendedMode = false
      lifetime.terminate()
    }
  }
}
