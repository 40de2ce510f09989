package com.jetbrains.rdserver.access

/** Tells the session that its socket closed. */
internal class CloseTask(private val listener: SocketListener, private val statusCode: Int, private val reason: String) : Runnable {
  override fun run() {
    LobbyClientSession.of(listener)?.onClose(statusCode, reason)
  }
}
