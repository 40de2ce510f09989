// Stand-in for the host IDE platform: an action, its shortcuts and presentation; registering its shortcuts on a
// component adds it to the component's actions.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent

abstract class AnAction {
  var shortcutSet: ShortcutSet = CustomShortcutSet()
  val templatePresentation = Presentation()

  abstract fun actionPerformed(e: AnActionEvent)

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
