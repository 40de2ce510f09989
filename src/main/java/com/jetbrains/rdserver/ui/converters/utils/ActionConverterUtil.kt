package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.jetbrains.ide.model.uiautomation.BeActionIdListener
import com.jetbrains.ide.model.uiautomation.BeActionListener
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

object ActionConverterUtil {
  /**
   * The control with the component's actions as behaviours (by action id, else by shortcut): the client triggers
   * them, the action is performed on the host. A control with no actions, or that has its behaviours, is kept.
   */
  fun wrapWithActionBehaviors(component: JComponent, control: BeControl, lifetime: Lifetime): BeControl {
    val actions = ActionUtil.getActions(component)
    if (actions.isEmpty() || control is BeBehaviorControl) return control
    val result = BeBehaviorControl(control)
    for (action in actions) {
      val id = ActionManager.getInstance().getId(action)
      val behavior: BeActionListener = when {
        !id.isNullOrEmpty() -> BeActionIdListener(id)
        action.shortcutSet.shortcuts.isNotEmpty() -> BeShortcutListener(action.shortcutSet.getStringPresentation(), false)
        else -> continue
      }
      behavior.reaction.advise(lifetime) {
        action.actionPerformed(AnActionEvent.createFromDataContext("", action.templatePresentation) { null })
      }
      result.behavior.add(behavior)
    }
    return result
  }
}
