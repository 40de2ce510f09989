package com.jetbrains.rdserver.actions

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rdserver.core.GuestProjectSession

/** Names the access an action needs when a guest runs it, or keeps the action from requiring full access. */
interface BackendDelegatingActionIdsProvider {
  /** The access [actionId] requires of the guest, or null when this provider doesn't know it. */
  fun getAccessRequirements(actionId: String, session: GuestProjectSession): AccessRequirements?

  /** True when [actionId] must not require full access of the guest. */
  fun isBlackListed(actionId: String, session: GuestProjectSession): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<BackendDelegatingActionIdsProvider>("com.jetbrains.rdserver.delegatingActionIdsProvider")
  }
}
