// Stand-in for the host IDE platform: the protocol model of one forwarded connection.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class RdConnection(val port: Int) {
  val closed = Property(false)
  val hostSocketReadEOF = Property(false)
  val sendToClient = Signal<ByteArray>()
}
