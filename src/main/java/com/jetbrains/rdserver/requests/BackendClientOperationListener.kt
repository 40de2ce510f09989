package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic

/** Told before and after a guest's operation (a request or a batch of them) runs on the host. */
interface BackendClientOperationListener {
  fun beforeGuestOperation(session: ClientAppSession, operation: String) {}

  fun afterGuestOperation(session: ClientAppSession, operation: String) {}

  companion object {
    @JvmField
    val TOPIC = Topic(BackendClientOperationListener::class.java)
  }
}
