/*
 * Checks that a selection of node ids in a changes window stays valid only while the window is
 * open, all its nodes remain and the owning guest asks.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LocalChangesSelectionTest {
  @Test
  fun `a selection is valid only while its window and all its nodes exist`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    val window = LifetimeDefinition()
    val host = BackendLocalChangesHost.getInstance(fixture.project, guest.clientId)
    val windowId = host.openWindow(window)
    val root = ChangesBrowserNode("root")
    val first = ChangesBrowserNode("a.txt").also { root.add(it) }
    val second = ChangesBrowserNode("b.txt").also { root.add(it) }
    // updateTree returns ids in tree order with the root first, so drop(1) selects the two file
    // nodes.
    val ids = host.getHandler(windowId)!!.updateTree(root)
    val selection = LocalChangesSelection(windowId, ids.drop(1))

    ClientId.withClientId(guest.clientId) {
      assertTrue(selection.isValid(fixture.project))
      assertEquals(listOf(first, second), selection.getNodes(fixture.project))

      root.remove(second)
      // Nodes that remain keep their ids, so the new list is the old one without the removed
      // node's id.
      assertEquals(ids.take(2), host.getHandler(windowId)!!.updateTree(root))
      assertFalse(selection.isValid(fixture.project))
      // getNodes still returns the nodes that resolve, even though the selection is no longer
      // valid.
      assertEquals(listOf(first), selection.getNodes(fixture.project))

      window.terminate()
      assertFalse(selection.isValid(fixture.project))
      assertNull(selection.getNodes(fixture.project))
    }
    assertFalse(ClientId.withClientId(fixture.guest("guest-2").clientId) { selection.isValid(fixture.project) })
  }
}
