// Stand-in for the host IDE platform: the extension asked before a client session's action runs.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.actions.AccessRequirements

interface ActionFilterProvider {
  fun filterAction(session: ClientProjectSession, actionId: String, action: AnAction): ActionFilterResult

  fun getAccessRequirements(session: ClientProjectSession, actionId: String, action: AnAction): AccessRequirements

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ActionFilterProvider>("com.intellij.actionFilterProvider")
  }
}
