/*
 * Resolves a stored window id and node ids, for the current client, to that window's handler and
 * its nodes each time they are asked for.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode

data class LocalChangesSelection(
  private val windowId: Int,
  private val ids: List<Int>
) {
  fun getHandler(project: Project): BackendLocalChangesWindowHandler? {
    return BackendLocalChangesHost.getInstance(project, ClientId.current).getHandler(windowId)
  }

  fun isValid(project: Project): Boolean {
    val handler = getHandler(project) ?: return false
    // An empty id list counts as valid whenever the handler exists.
    return ids.all { handler.getNodeById(it) != null }
  }

  fun getNodes(project: Project): List<ChangesBrowserNode<*>>? {
    val handler = getHandler(project) ?: return null
    // Ids without a node are dropped, so the list can be shorter than ids; null means the window
    // has no handler.
    return ids.mapNotNull { handler.getNodeById(it) }
  }
}
