package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

/** What a guest may reach in the project: it sees the files inside the project's folder. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  fun isVisible(file: VirtualFile): Boolean {
    val basePath = session.project.basePath ?: return false
    val path = file.canonicalPath ?: return false
    return Paths.get(path).normalize().startsWith(Paths.get(basePath))
  }

  companion object {
    fun getInstance(session: ClientSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }
}
