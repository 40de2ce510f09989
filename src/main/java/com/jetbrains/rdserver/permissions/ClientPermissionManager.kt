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
import com.jetbrains.rdserver.vcs.canExtractRequestChain
import java.nio.file.Paths

/** The access levels the host grants a guest's session (a guest starts read-only), and what it may see. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  var fileAccess: FileAccessLevel? = FileAccessLevel.READONLY
  var toolWindowAccess: ToolWindowAccessLevel? = ToolWindowAccessLevel.READONLY
  var terminalAccess: TerminalAccessLevel? = TerminalAccessLevel.READONLY
  var runAccess: RunAccessLevel? = RunAccessLevel.READONLY

  fun hasFullAccess(): Boolean = fileAccess == FileAccessLevel.FULL && toolWindowAccess == ToolWindowAccessLevel.FULL &&
                                 terminalAccess == TerminalAccessLevel.FULL && runAccess == RunAccessLevel.FULL

  /** The host accepted the guest to work with it: every level is full. */
  fun grantFullAccess() {
    fileAccess = FileAccessLevel.FULL; toolWindowAccess = ToolWindowAccessLevel.FULL; terminalAccess = TerminalAccessLevel.FULL; runAccess = RunAccessLevel.FULL
  }

  /** The files of the project are visible, the diffs the guest opens, and documents without a file. */
  fun isVisible(document: Document): Boolean {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return true
    return isVisible(file)
  }

  fun isVisible(file: VirtualFile): Boolean {
    if (canExtractRequestChain(file)) return true
    val basePath = session.project.basePath ?: return false
    return Paths.get(file.path).normalize().startsWith(Paths.get(basePath))
  }

  companion object {
    fun getInstance(session: ClientSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }
}
