package com.jetbrains.rdserver.guestconnect

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/**
 * The scopes guests connect in: the current one is the project the host shares (the last one opened).
 */
class ConnectionScopes {
  class Scope(private val project: Project) {
    fun name(): String = project.name
  }

  fun current(): Scope = Scope(ProjectManager.getInstance().openProjects.last())

  companion object {
    @JvmStatic
    val instance = ConnectionScopes()
  }
}
