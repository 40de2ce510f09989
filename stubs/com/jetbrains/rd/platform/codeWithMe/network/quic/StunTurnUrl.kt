// Stand-in for the host IDE platform: a STUN/TURN server URL (scheme:host[:port][?params]).
package com.jetbrains.rd.platform.codeWithMe.network.quic

class StunTurnUrl(val scheme: String, val host: String, val port: Int?) {
  val portNotNull: Int get() = port ?: if (scheme.endsWith("s")) 5349 else 3478

  companion object {
    private val pattern = Regex("(stuns?|turns?):([^:?]+)(?::(\\d+))?(?:\\?.*)?")

    @JvmStatic
    fun tryParse(url: String): StunTurnUrl? {
      val match = pattern.matchEntire(url) ?: return null
      val (scheme, host, port) = match.destructured
      return StunTurnUrl(scheme, host, port.toIntOrNull())
    }
  }
}
