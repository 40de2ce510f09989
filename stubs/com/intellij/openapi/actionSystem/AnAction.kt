// Stand-in for the host IDE platform: an action, its shortcuts and presentation. Before a guest's action runs, the
// action filters of the host are asked; an action one of them forbids for the guest's session is refused.
// Registering its shortcuts on a component adds it to the component's actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rd.ui.bindable.ActionFilterResult
import javax.swing.JComponent

abstract class AnAction {
  var shortcutSet: ShortcutSet = CustomShortcutSet()
  val templatePresentation = Presentation()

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

  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?) {
    this.shortcutSet = shortcutSet
    if (component == null) return
    @Suppress("UNCHECKED_CAST")
    val actions = component.getClientProperty(ACTIONS_KEY) as List<AnAction>? ?: emptyList()
    component.putClientProperty(ACTIONS_KEY, actions + this)
  }

  companion object {
    const val ACTIONS_KEY = "AnAction.shortcutSet"
  }
}

object CommonDataKeys {
  const val PROJECT = "project"
  const val EDITOR = "editor"
}
