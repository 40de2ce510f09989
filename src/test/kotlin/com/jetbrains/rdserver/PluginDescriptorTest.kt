/*
 * Checks, with two guests of one fixture, that session services are separate per guest and that
 * the plugin's document write guard is registered.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.permissions.impl.BackendDocumentWriteAccessGuard
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginDescriptorTest {
  @Test
  fun `the descriptor gives each guest its own session services and registers the plugin's extensions`() = GuestFixture().use { fixture ->
    val first = fixture.guest("descriptor-guest-1")
    val second = fixture.guest("descriptor-guest-2")
    val host = first.getService(BackendDocumentHost::class.java)
    // getInstance must return the very service the session holds, not a new one.
    assertSame(host, BackendDocumentHost.getInstance(first))
    // This compares identity, not equality: the second guest must own a separate instance.
    assertTrue(host !== second.getService(BackendDocumentHost::class.java))
    // The guard is found by its type among all registered extensions.
    assertTrue(DocumentWriteAccessGuard.EP_NAME.extensionList.any { it is BackendDocumentWriteAccessGuard })
  }
}
