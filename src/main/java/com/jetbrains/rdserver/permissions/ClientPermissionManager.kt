package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/** The access levels the host grants a guest's session; a guest starts read-only. */
class ClientPermissionManager {
  var fileAccess: FileAccessLevel? = FileAccessLevel.READONLY
  var toolWindowAccess: ToolWindowAccessLevel? = ToolWindowAccessLevel.READONLY
  var terminalAccess: TerminalAccessLevel? = TerminalAccessLevel.READONLY
  var runAccess: RunAccessLevel? = RunAccessLevel.READONLY

  fun hasFullAccess(): Boolean = fileAccess == FileAccessLevel.FULL && toolWindowAccess == ToolWindowAccessLevel.FULL &&
                                 terminalAccess == TerminalAccessLevel.FULL && runAccess == RunAccessLevel.FULL

  companion object {
    fun getInstance(session: ClientSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }
}
