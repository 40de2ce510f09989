// Plays a guest's client: its own socket on this machine sends to the host's relayed port, as the wire does, or
// straight to the host's direct address, the guest's hello (its request and certificate pair) and then the states of
// its connection.
package example

import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.protocol.GuestWire
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.cert.X509Certificate

/** A guest's client: over its socket to the host it says hello and is CONNECTED. */
class GuestClient private constructor(private val socket: Channel, val clientId: String, name: String, settings: Map<String, String>,
                                      certificates: List<X509Certificate>) : AutoCloseable {
  /** Joins the host relayed at [relay] (its loopback address and port, as the relay gives it), with its [certificates]. */
  constructor(relay: URI, clientId: String, name: String = clientId, settings: Map<String, String> = emptyMap(),
              certificates: List<X509Certificate> = ClientCertificates.make(clientId, name, serialNumber = "S-$clientId")) :
    this(Relayed(relay), clientId, name, settings, certificates)

  init {
    socket.send(GuestWire.hello(clientId, name, "$name asks to join", certificates, settings))
    send(ConnectionState.CONNECTED)
  }

  fun send(state: ConnectionState) = socket.send(GuestWire.state(state))

  override fun close() = socket.close()

  companion object {
    /** Joins the host directly at the address and port its direct [link] holds, with the link's token. The link's
     *  separators are hidden (empty), so the address's last part is read as short as leaves the port before the token. */
    fun direct(link: String, clientId: String, name: String = clientId, settings: Map<String, String> = emptyMap()): GuestClient {
      val (address, port, token) = Regex("""^(.*\.\d+?)(\d+)(\p{XDigit}{8}(?:-\p{XDigit}{4}){3}-\p{XDigit}{12})""").find(link)!!.destructured
      return GuestClient(Direct(Socket(address, port.toInt())), clientId, name, settings + ("token" to token),
                         ClientCertificates.make(clientId, name, serialNumber = "S-$clientId"))
    }
  }
}

/** The guest's socket to the host, a message at a time. */
private interface Channel : AutoCloseable {
  fun send(message: ByteArray)
}

/** A datagram a message to the relayed port; the first opens the connection. */
private class Relayed(relay: URI) : Channel {
  private val socket = DatagramSocket()
  private val address = InetAddress.getLoopbackAddress().let { InetSocketAddress(it, relay.toString().removePrefix(it.hostAddress).toInt()) }

  init {
    send("open".encodeToByteArray())
  }

  override fun send(message: ByteArray) = socket.send(DatagramPacket(message, message.size, address))

  override fun close() = socket.close()
}

/** A message as its length and its bytes on a socket to the host's direct address. */
private class Direct(private val socket: Socket) : Channel {
  private val output = DataOutputStream(socket.getOutputStream())

  override fun send(message: ByteArray) = output.run { writeInt(message.size); write(message); flush() }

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
