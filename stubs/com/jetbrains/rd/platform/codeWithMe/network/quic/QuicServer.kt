// Stand-in for the host IDE platform: a QUIC server on a datagram socket. The first datagram from a new peer opens a
// connection, which lives until the server's lifetime ends; the peer's later datagrams are received on it.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Signal
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class QuicConnection(val lifetime: Lifetime, val remoteAddress: InetSocketAddress) {
  /** The peer's datagrams after the first, each as it came. */
  val received = Signal<ByteArray>()
}

class QuicServer(private val lifetime: LifetimeDefinition, private val socket: IDatagramSocketWrapper) {
  val acceptSignal = Signal<QuicConnection>()
  private val peers = HashMap<InetSocketAddress, QuicConnection>()

  init {
    lifetime.onTermination { socket.close() }
    thread(name = "QUIC server", isDaemon = true) {
      val packet = DatagramPacket(ByteArray(65536), 65536)
      while (lifetime.isAlive) {
        try {
          socket.receive(packet)
        }
        catch (e: IOException) {
          break
        }
        val remote = packet.socketAddress as InetSocketAddress
        val connection = peers[remote]
        if (connection != null) connection.received.fire(packet.data.copyOf(packet.length))
        else acceptSignal.fire(QuicConnection(lifetime.createNested(), remote).also { peers[remote] = it })
      }
    }
  }
}
