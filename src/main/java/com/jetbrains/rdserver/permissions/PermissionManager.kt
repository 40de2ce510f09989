package com.jetbrains.rdserver.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.isLocal
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** The write access the host has given each client of the project; the local user always has it. */
class PermissionManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project): PermissionManager = project.getService(PermissionManager::class.java)
  }

  private val fileWriters = ConcurrentHashMap.newKeySet<ClientId>()

  fun setFileWriteAccess(clientId: ClientId, granted: Boolean) {
    if (granted) fileWriters.add(clientId) else fileWriters.remove(clientId)
  }

  fun hasFileWriteAccess(clientId: ClientId): Boolean = clientId.isLocal || clientId in fileWriters

  fun isWritable(clientId: ClientId, file: VirtualFile): Boolean = hasFileWriteAccess(clientId) && file.isWritable
}
