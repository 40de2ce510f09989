// Stand-in for the host IDE platform: a client's protocol; it tells the names of models whose versions differ
// between the host and the client.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.Signal

class Protocol(val name: String) {
  val outOfSyncModels = Signal<String>()

  override fun toString() = "Protocol($name)"
}
