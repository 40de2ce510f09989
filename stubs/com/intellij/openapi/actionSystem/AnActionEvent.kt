// Stand-in for the host IDE platform: the event an action is updated and performed with.
package com.intellij.openapi.actionSystem

import java.awt.event.InputEvent

class AnActionEvent(val inputEvent: InputEvent?, val dataContext: DataContext, val place: String) {
  companion object {
    @JvmStatic
    fun createFromAnAction(action: AnAction, event: InputEvent?, place: String, dataContext: DataContext): AnActionEvent =
      AnActionEvent(event, dataContext, place)

    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(null, dataContext, place)
  }
}
