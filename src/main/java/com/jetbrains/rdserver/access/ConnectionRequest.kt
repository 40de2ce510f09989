package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId

/** A guest's request to join: who it is and what it says of itself. */
class ConnectionRequest(val clientId: ClientId, val guestName: String, val description: String)
