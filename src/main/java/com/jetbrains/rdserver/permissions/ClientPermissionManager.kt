package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import java.nio.file.Paths

/**
 * What the client of a project session may see (the files of the project, and documents without a file) and the
 * access levels the host grants it; a guest starts read-only.
 */
class ClientPermissionManager(private val session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }

  var fileAccess: FileAccessLevel? = FileAccessLevel.READONLY
  var toolWindowAccess: ToolWindowAccessLevel? = ToolWindowAccessLevel.READONLY
  var terminalAccess: TerminalAccessLevel? = TerminalAccessLevel.READONLY
  var runAccess: RunAccessLevel? = RunAccessLevel.READONLY

  fun hasFullAccess(): Boolean = fileAccess == FileAccessLevel.FULL && toolWindowAccess == ToolWindowAccessLevel.FULL &&
                                 terminalAccess == TerminalAccessLevel.FULL && runAccess == RunAccessLevel.FULL

  fun isVisible(document: Document): Boolean {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return true
    val basePath = session.project.basePath ?: return false
    return Paths.get(file.path).startsWith(Paths.get(basePath))
  }
}
