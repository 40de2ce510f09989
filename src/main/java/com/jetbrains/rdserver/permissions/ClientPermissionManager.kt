package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import java.nio.file.Paths

/** The access levels the host grants a guest's session (a guest starts read-only), and what it may see. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  var fileAccess: FileAccessLevel? = FileAccessLevel.READONLY
  var toolWindowAccess: ToolWindowAccessLevel? = ToolWindowAccessLevel.READONLY
  var terminalAccess: TerminalAccessLevel? = TerminalAccessLevel.READONLY
  var runAccess: RunAccessLevel? = RunAccessLevel.READONLY

  fun hasFullAccess(): Boolean = fileAccess == FileAccessLevel.FULL && toolWindowAccess == ToolWindowAccessLevel.FULL &&
                                 terminalAccess == TerminalAccessLevel.FULL && runAccess == RunAccessLevel.FULL

  /** The files of the project are visible. */
  fun isVisible(file: VirtualFile): Boolean {
    val basePath = session.project.basePath ?: return false
    return Paths.get(file.path).startsWith(Paths.get(basePath))
  }

  /** A document is visible when its file is, or when it has none. */
  fun isVisible(document: Document): Boolean = FileDocumentManager.getInstance().getFile(document)?.let { isVisible(it) } ?: true

  companion object {
    fun getInstance(session: ClientSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }
}
