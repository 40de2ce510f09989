// Stand-in for the host IDE platform: the event an action is performed with.
package com.intellij.openapi.actionSystem

class AnActionEvent(val place: String, val presentation: Presentation, val dataContext: DataContext) {
  companion object {
    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(place, presentation ?: Presentation(), dataContext)
  }
}
