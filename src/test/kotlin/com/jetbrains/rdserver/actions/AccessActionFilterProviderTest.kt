/*
 * Checks that a guest's actions are filtered by its access levels. A provider is registered that
 * gives one action id a requirement of full terminal access and marks another id as blacklisted.
 * Each action's pre-perform update is then run under the guest's client id. Starting from a
 * read-only guest, the test raises and drops permissions and compares the set of ids whose update
 * does not throw. The provider and actions are unregistered at the end so later tests do not see
 * them.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AccessActionFilterProviderTest {
  /**
   * A no-op action; only whether its pre-perform update throws matters here.
   */
  private class Action : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
  }

  private class TerminalActions : BackendDelegatingActionIdsProvider {
    /**
     * Only test.terminal gets listed requirements (full terminal access); every other id yields
     * null.
     */
    override fun getAccessRequirements(actionId: String, session: GuestProjectSession) =
      if (actionId == "test.terminal") AccessRequirements.Listed(listOf(TerminalAccessLevel.FULL)) else null

    override fun isBlackListed(actionId: String, session: GuestProjectSession) = actionId == "test.blacklisted"
  }

  @Test
  fun `a guest's action runs only with the access it requires`() = GuestFixture().use { fixture ->
    val disposable = Disposer.newDisposable()
    ExtensionsArea.registerInstance(BackendDelegatingActionIdsProvider.EP_NAME.name, TerminalActions(), disposable)
    val guest = fixture.guest(answer = "READ_ONLY")
    val permissions = ClientPermissionManager.getInstance(guest)
    val actions = listOf("test.registered", "test.terminal", "test.blacklisted").associateWith { Action() }
    actions.forEach { (id, action) -> ActionManager.getInstance().registerAction(id, action) }
    val context = DataContext { if (it == CommonDataKeys.PROJECT) fixture.project else null }
    fun allowed(action: AnAction) = ClientId.withClientId(guest.clientId) {
      // runCatching turns an exception from the update step into false, so a refused action counts
      // as not allowed.
      runCatching { action.beforeActionPerformedUpdate(AnActionEvent.createFromAnAction(action, null, "", context)) }.isSuccess
    }
    // A fresh Action never registered with the manager has no id; its result is reported under the
    // label unregistered.
    fun allowedIds() = actions.filterValues { allowed(it) }.keys + listOf("unregistered").filter { allowed(Action()) }

    // At read-only, only the blacklisted id and the unregistered action pass; test.registered and
    // test.terminal are refused.
    assertEquals(setOf("test.blacklisted", "unregistered"), allowedIds())
    permissions.terminalAccess = TerminalAccessLevel.FULL
    assertEquals(setOf("test.terminal", "test.blacklisted", "unregistered"), allowedIds())
    // Setting terminal access back to null withdraws it, so the result returns to the read-only
    // set.
    permissions.terminalAccess = null
    assertEquals(setOf("test.blacklisted", "unregistered"), allowedIds())
    permissions.terminalAccess = TerminalAccessLevel.FULL
    permissions.fileAccess = FileAccessLevel.FULL
    permissions.runAccess = RunAccessLevel.FULL
    permissions.toolWindowAccess = ToolWindowAccessLevel.FULL
    // Only once file, run and tool-window access are also full does test.registered pass as well.
    assertEquals(actions.keys + "unregistered", allowedIds())
    actions.keys.forEach { ActionManager.getInstance().unregisterAction(it) }
    Disposer.dispose(disposable)
  }
}
