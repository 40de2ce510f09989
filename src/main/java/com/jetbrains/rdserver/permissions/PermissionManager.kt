package com.jetbrains.rdserver.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.isLocal
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel

/** The file write access of each client of the project: the local user always has it, a guest when its session has full file access. */
class PermissionManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project): PermissionManager = project.getService(PermissionManager::class.java)
  }

  fun hasFileWriteAccess(clientId: ClientId): Boolean {
    if (clientId.isLocal) return true
    val session = ClientSessionsManager.getProjectSession(project, clientId) ?: return false
    return ClientPermissionManager.getInstance(session).fileAccess == FileAccessLevel.FULL
  }

  fun isWritable(clientId: ClientId, file: VirtualFile): Boolean = hasFileWriteAccess(clientId) && file.isWritable
}
