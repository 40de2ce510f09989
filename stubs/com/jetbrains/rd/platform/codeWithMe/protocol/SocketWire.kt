// Stand-in for the host IDE platform: the host's end of a guest's wire over a direct socket, open while its lifetime
// lasts; each message of the guest's client comes as its length, then its bytes.
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket

class SocketWire(val socket: Socket, private val lifetime: LifetimeDefinition) : GuestWire() {
  override val id = "socket${socket.remoteSocketAddress}"
  override val streamTransport = SocketStreamTransport(socket)

  init {
    lifetime.onTermination { socket.close() }
  }

  /** Reads the guest's messages until the socket ends, which ends the wire's lifetime. */
  fun run() {
    val input = DataInputStream(socket.getInputStream())
    try {
      while (true) receive(ByteArray(input.readInt()).also(input::readFully))
    }
    catch (e: IOException) {
      lifetime.terminate()
    }
  }
}
