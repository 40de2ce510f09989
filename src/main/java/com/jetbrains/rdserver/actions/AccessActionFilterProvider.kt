/*
 * Decides whether a client project session may run an action by turning the action into access
 * requirements and checking them against that session's permissions. For guest sessions,
 * backend-delegating extensions are asked in registration order, and the first non-null
 * requirement wins. If none gives one, any provider's blacklisting leads to empty requirements.
 * Otherwise, actions with an id in the action manager need full access. Requirements are either a
 * listed set of per-area levels, each compared by ordinal with the client's granted level, or full
 * access.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rd.ui.bindable.ActionFilterResult
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager

class AccessActionFilterProvider : ActionFilterProvider {
  override fun filterAction(
    session: ClientProjectSession,
    actionId: String,
    action: AnAction
  ): ActionFilterResult {
    val manager = ClientPermissionManager.getInstance(session)
    val accessRequirements: AccessRequirements = getAccessRequirements(session, actionId, action)
    // Unsatisfied requirements forbid the action; otherwise it is allowed.
    if (!areSatisfied(manager, accessRequirements)) {
      return ActionFilterResult.FORBIDDEN
    }

    return ActionFilterResult.OK
  }

  override fun getAccessRequirements(
    session: ClientProjectSession,
    actionId: String,
    action: AnAction
  ): AccessRequirements {
    // Once a provider blacklists the action, later providers are no longer asked about
    // blacklisting, but are still asked for requirements.
    var blacklisted = false
    if (session is GuestProjectSession) {
      for (provider in BackendDelegatingActionIdsProvider.EP_NAME.extensionList) {
        val accessRequirements = provider.getAccessRequirements(actionId, session)
        if (accessRequirements != null) {
          return accessRequirements
        }

        if (!blacklisted) {
          blacklisted = provider.isBlackListed(actionId, session)
        }
      }
    }

    // Registered actions that no provider blacklisted require full access
    return if (!blacklisted && ActionManager.getInstance().getId(action) != null) AccessRequirements.Full else AccessRequirements.EMPTY
  }

  companion object {
    private fun areSatisfied(
      manager: ClientPermissionManager,
      requirements: AccessRequirements
    ): Boolean {
      // A Listed requirement holds only when every level is granted, so a Listed with no levels is
      // satisfied by any client.
      if (requirements is AccessRequirements.Listed) {
        val levels = requirements.levels
        return levels.all { requiredLevel -> hasAccessLevel(manager, requiredLevel) }
      } else if (requirements == AccessRequirements.Full) {
        return manager.hasFullAccess()
      } else {
        // Any other requirements value throws rather than falling back to allow or forbid.
        throw NoWhenBranchMatchedException()
      }
    }

    private fun hasAccessLevel(
      clientPermissionManager: ClientPermissionManager,
      required: AccessLevelMarker
    ): Boolean {
      // A null granted level counts as not granted.
      val accessLevel: AccessLevelMarker = getAccessLevel(clientPermissionManager, required) ?: return false
      // Levels compare by ordinal: required ordinal 1 with granted ordinal 2 passes, granted
      // ordinal 0 fails.
      return required.ordinal <= accessLevel.ordinal
    }

    private fun getAccessLevel(
      clientPermissionManager: ClientPermissionManager,
      required: AccessLevelMarker
    ): AccessLevelMarker? {
      if (required is ToolWindowAccessLevel) {
        return clientPermissionManager.toolWindowAccess
      } else if (required is TerminalAccessLevel) {
        return clientPermissionManager.terminalAccess
      } else if (required is FileAccessLevel) {
        return clientPermissionManager.fileAccess
      } else {
        // A marker of any other kind maps to null and so is never satisfied.
        return if (required is RunAccessLevel) clientPermissionManager.runAccess else null
      }
    }
  }
}
