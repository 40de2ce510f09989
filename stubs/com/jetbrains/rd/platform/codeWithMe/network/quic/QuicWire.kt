// Stand-in for the host IDE platform: the host's end of a guest's wire over a QUIC connection, a datagram for each
// message of the guest's client.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.protocol.GuestWire

class QuicWire(val connection: QuicConnection) : GuestWire() {
  override val id = "quic${connection.remoteAddress}"
  override val streamTransport = QuicStreamTransport()

  init {
    connection.received.advise(connection.lifetime, ::receive)
  }
}
