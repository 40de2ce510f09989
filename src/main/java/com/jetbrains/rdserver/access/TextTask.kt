package com.jetbrains.rdserver.access

/** Hands a text message of the socket to its session. */
internal class TextTask(private val listener: SocketListener, private val text: String) : Runnable {
  override fun run() {
    LobbyClientSession.of(listener)?.onText(text)
  }
}
