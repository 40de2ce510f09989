// Plays a guest's client: its own socket on this machine sends to the host's relayed port, as the wire does, the
// guest's hello (its request and certificate pair) and then the states of its connection.
package example

import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicWire
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.cert.X509Certificate

/** Joins the host relayed at [relay] (its loopback address and port, as the relay gives it): opens the connection,
 *  says hello with its [certificates] and is CONNECTED. */
class GuestClient(relay: URI, val clientId: String, name: String = clientId, settings: Map<String, String> = emptyMap(),
                  certificates: List<X509Certificate> = ClientCertificates.make(clientId, name, serialNumber = "S-$clientId")) : AutoCloseable {
  private val socket = DatagramSocket()
  private val address = InetAddress.getLoopbackAddress().let { InetSocketAddress(it, relay.toString().removePrefix(it.hostAddress).toInt()) }

  init {
    send("open".encodeToByteArray())
    send(QuicWire.hello(clientId, name, "$name asks to join", certificates, settings))
    send(ConnectionState.CONNECTED)
  }

  fun send(state: ConnectionState) = send(QuicWire.state(state))

  private fun send(datagram: ByteArray) = socket.send(DatagramPacket(datagram, datagram.size, address))

  override fun close() = socket.close()
}

/** What [get] gives once it gives something, within ten seconds. */
fun <T : Any> waitFor(get: () -> T?): T {
  val end = System.nanoTime() + 10_000_000_000
  while (true) {
    get()?.let { return it }
    check(System.nanoTime() < end) { "Nothing came within ten seconds" }
    Thread.sleep(10)
  }
}
