// Stand-in for the host IDE platform: a guest's wire, the stream transport under it, and a wire's connect status.
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.codeWithMe.ClientId

interface StreamTransport

class SocketStreamTransport(val socket: java.net.Socket?) : StreamTransport

interface ICodeWithMeWire {
  val id: String
  val streamTransport: StreamTransport

  /** Marks what comes over this wire as the given client's. */
  fun setClientId(clientId: ClientId)
}

enum class WireConnectStatus { OK, NotCreated }
