package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/** Finds the open project a client works in: the one that has a session of that client. */
@Service
class ProjectRegistry {
  companion object {
    fun instance(): ProjectRegistry = service()
  }

  fun findProject(clientId: ClientId): Project? =
    ProjectManager.getInstance().openProjects.firstOrNull { ClientSessionsManager.getProjectSession(it, clientId) != null }
}
