// Stand-in for the host IDE platform: the host's end of a guest's wire, relayed or direct. The guest's client sends
// on it, a message each, its hello (who it is, its settings and its certificate pair), then each state of its
// connection; the companion makes these messages as the guest's client does.
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

class GuestHello(val clientId: ClientId, val name: String, val description: String, val settings: Map<String, String>, val certificates: List<X509Certificate>)

abstract class GuestWire : ICodeWithMeWire {
  val hello = Signal<GuestHello>()
  val state = Property<ConnectionState>(ConnectionState.NOT_CONNECTED)

  @Volatile
  var clientId: ClientId? = null
    private set

  /** Takes one message of the guest's client. */
  protected fun receive(message: ByteArray) {
    val lines = message.decodeToString().lines()
    if (lines[0] == "state") state.value = ConnectionState::class.sealedSubclasses.single { it.simpleName == lines[1] }.objectInstance!!
    else hello.fire(GuestHello(ClientId(lines[1]), lines[2], lines[3], lines.drop(5).associate { it.substringBefore('=') to it.substringAfter('=') },
                               lines[4].split(',').map { certificates.generateCertificate(Base64.getDecoder().decode(it).inputStream()) as X509Certificate }))
  }

  override fun setClientId(clientId: ClientId) {
    this.clientId = clientId
  }

  companion object {
    private val certificates = CertificateFactory.getInstance("X.509")

    fun hello(clientId: String, name: String, description: String, certificates: List<X509Certificate>, settings: Map<String, String> = emptyMap()) =
      (listOf("hello", clientId, name, description, certificates.joinToString(",") { Base64.getEncoder().encodeToString(it.encoded) }) +
       settings.map { "${it.key}=${it.value}" }).joinToString("\n").encodeToByteArray()

    fun state(state: ConnectionState) = "state\n${state::class.simpleName}".encodeToByteArray()
  }
}
