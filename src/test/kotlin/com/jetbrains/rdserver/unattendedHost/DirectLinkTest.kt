/*
 * Checks two behaviours that depend on flags of UnattendedHostManager.getInstance(): whether a
 * project yields a direct link, and whether a client id counts as the controller. Each test resets
 * the flags it sets in finally, because they outlive the test.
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
import java.net.InetAddress

class DirectLinkTest {
  private val manager get() = UnattendedHostManager.getInstance()

  @Test
  fun `direct link holds the host's address, port and token only when the host is direct-only`() = GuestFixture().use { fixture ->
    try {
      manager.remoteDevConnectionAddress = InetAddress.getLoopbackAddress() to 5990
      // An address alone gives no link while direct-only mode is off.
      assertNull(fixture.project.remoteDevDirectLink())

      manager.isDirectOnly = true
      val link = fixture.project.remoteDevDirectLink()!!
      val token = UnattendedHostProjectService.getInstance(fixture.project).createOrGetSingleUseConnectionToken()
      // The expected prefix is the loopback address followed directly by the port, with no
      // separator, and the link must also carry the project's single-use connection token.
      assertTrue(link.startsWith("127.0.0.15990") && token in link, link)

      // no connection address within the wait: no link
      manager.remoteDevConnectionAddress = null
      assertNull(fixture.project.remoteDevDirectLink())
    }
    finally {
      manager.isDirectOnly = false
      manager.remoteDevConnectionAddress = null
    }
  }

  @Test
  fun `the controller is recognized in unattended mode only`() {
    val lifetime = LifetimeDefinition()
    try {
      PluginDescriptorLoader.loadFromClassPath()
      manager.setControllerClientId(lifetime, "controller")
      // A registered controller id is still not recognized while unattended mode is off.
      assertFalse(ClientId("controller").isControllerClientId())
      manager.isUnattendedMode = true
      assertTrue(ClientId.withClientId(ClientId("controller")) { isUnderControllerClientId() })
      assertFalse(ClientId("guest").isControllerClientId())
      lifetime.terminate()
      // Terminating the lifetime given to setControllerClientId drops the controller registration.
      assertFalse(ClientId("controller").isControllerClientId())
    }
    finally {
      manager.isUnattendedMode = false
      lifetime.terminate()
    }
  }
}
