package com.jetbrains.rdserver.access

import java.net.http.WebSocket

/** Hands an opened socket to its session. */
internal class OpenTask(private val listener: SocketListener, private val webSocket: WebSocket) : Runnable {
  override fun run() {
    LobbyClientSession.of(listener)?.onOpen(webSocket)
  }
}
