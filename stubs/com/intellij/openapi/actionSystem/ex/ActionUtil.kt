// Stand-in for the host IDE platform: the actions registered on a component.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent

object ActionUtil {
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun getActions(component: JComponent): List<AnAction> =
    component.getClientProperty(AnAction.ACTIONS_KEY) as List<AnAction>? ?: emptyList()
}
