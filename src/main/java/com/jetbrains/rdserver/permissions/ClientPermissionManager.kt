package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Paths

/** What the client of a project session may see: the files of the project, and documents without a file. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }

  fun isVisible(document: Document): Boolean {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return true
    val basePath = session.project.basePath ?: return false
    return Paths.get(file.path).startsWith(Paths.get(basePath))
  }
}
