// Stand-in for the host IDE platform: a datagram socket as the network layer sees it.
package com.jetbrains.rd.platform.codeWithMe.network

import java.net.DatagramPacket
import java.net.DatagramSocket

interface IDatagramSocketWrapper {
  fun receive(packet: DatagramPacket)
  fun close()
}

class DatagramSocketWrapper(private val socket: DatagramSocket) : IDatagramSocketWrapper {
  override fun receive(packet: DatagramPacket) = socket.receive(packet)
  override fun close() = socket.close()
}
