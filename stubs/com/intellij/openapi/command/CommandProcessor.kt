// Stand-in for the host IDE platform: commands (undoable units of work), run at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor private constructor() {
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) = command.run()

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic
    fun getInstance(): CommandProcessor = instance
  }
}
