package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId

/** How a converted component is tracked: for which client its model is made. */
class TrackOptions(val clientId: ClientId? = null) {
  companion object {
    val instance = TrackOptions()

    /** The options with a client id: theirs, else the current one. */
    fun pinClientId(options: TrackOptions): TrackOptions =
      if (options.clientId != null) options else TrackOptions(ClientId.current)
  }
}
