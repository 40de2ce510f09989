// Stand-in for the host IDE platform: a TURN client. An allocation is a UDP socket bound on the TURN server's host,
// so the server's address must be this machine's (loopback); the socket is closed when the client's lifetime ends.
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramSocket
import java.net.InetSocketAddress

class TurnAllocationInfo(val turnSocket: IDatagramSocketWrapper, val relayedAddress: InetSocketAddress)

class TurnClient(private val lifetime: Lifetime, private val serverAddress: InetSocketAddress, username: String, password: String) {
  suspend fun allocate(): TurnAllocationInfo {
    val socket = DatagramSocket(InetSocketAddress(serverAddress.address, 0))
    lifetime.onTermination { socket.close() }
    return TurnAllocationInfo(DatagramSocketWrapper(socket), socket.localSocketAddress as InetSocketAddress)
  }

  /** The loopback relay keeps no peer permissions: nothing to remove. */
  fun removePermission(peer: InetSocketAddress) {
  }
}
