// Stand-in for the host IDE platform: an action. Before a guest's action runs, the action filters of the host
// are asked; an action one of them forbids for the guest's session is refused.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rd.ui.bindable.ActionFilterResult

abstract class AnAction {
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  fun beforeActionPerformedUpdate(e: AnActionEvent) {
    val project = e.dataContext.getData(CommonDataKeys.PROJECT) as Project?
    val session = project?.let { ClientSessionsManager.getProjectSession(it) }
    if (session != null && !session.isLocal) {
      val id = ActionManager.getInstance().getId(this) ?: javaClass.name
      if (ActionFilterProvider.EP_NAME.extensionList.any { it.filterAction(session, id, this) == ActionFilterResult.FORBIDDEN }) {
        throw IllegalStateException("Action $id is forbidden for ${session.clientId}")
      }
    }
    update(e)
  }
}

object CommonDataKeys {
  const val PROJECT = "project"
  const val EDITOR = "editor"
}
