/*
 * Checks a guest's changes-view selection against the project's change list. The selection is
 * valid while its window and every selected node exist, and getNodes returns whichever of its
 * nodes remain. Once the window is gone, both checks fail. Each check runs under the guest's
 * client id.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.jetbrains.rd.ide.model.LocalChangesViewModel
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LocalChangesSelectionTest {
  @Test
  fun `a guest's view shows the project's changes, and a selection is valid only while its window and all its nodes exist`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    val changes = ChangeListManager.getInstance(fixture.project).apply { addChange("a.txt"); addChange("b.txt") }
    val view = LocalChangesViewModel()
    guest.solution.localChangesViews["changes"] = view
    val ids = view.nodeIds.value
    val selection = LocalChangesSelection(view.windowId.value!!, ids.drop(1))
    fun valid() = ClientId.withClientId(guest.clientId) { selection.isValid(fixture.project) }
    fun nodes() = ClientId.withClientId(guest.clientId) { selection.getNodes(fixture.project)?.map { it.userObject } }

    assertTrue(valid())
    assertEquals(listOf("a.txt", "b.txt"), nodes())
    changes.removeChange("b.txt")
    // The surviving nodes keep their ids, and only the removed file's id drops off the end.
    assertEquals(ids.take(2), view.nodeIds.value)
    assertFalse(valid())
    // A partly stale selection is invalid yet still yields its surviving nodes.
    assertEquals(listOf("a.txt"), nodes())

    guest.solution.localChangesViews.remove("changes")
    assertFalse(valid())
    assertNull(nodes())
    assertFalse(ClientId.withClientId(fixture.guest("guest-2").clientId) { selection.isValid(fixture.project) })
  }
}
