// Stand-in for the host IDE platform: client ids, the current one kept per thread.
package com.intellij.codeWithMe

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger

data class ClientId(val value: String) {
  override fun toString(): String = value

  companion object {
    @JvmStatic val localId = ClientId("Host")
    internal val currentValue = ThreadLocal<String?>()

    @JvmStatic val clientIdLogger: Logger = Logger.getInstance("#com.intellij.codeWithMe.ClientId")

    @JvmStatic val current: ClientId get() = currentOrNull ?: localId
    @JvmStatic val currentOrNull: ClientId? get() = currentValue.get()?.let(::ClientId)
    @JvmStatic val isCurrentlyUnderLocalId: Boolean get() = current.isLocal

    val ClientId.isLocal: Boolean get() = this == localId

    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = currentValue.get()
      currentValue.set(clientId?.value)
      try {
        return action()
      }
      finally {
        currentValue.set(old)
      }
    }

    @JvmStatic
    fun isValid(clientId: ClientId?): Boolean = ClientIdService.tryGetInstance()?.isValid(clientId) ?: true
  }
}

/** Keeps the current client id; a client id is valid while the local user or a session has it. */
interface ClientIdService {
  var clientIdValue: String?
  fun isValid(clientId: ClientId?): Boolean

  companion object {
    private val instance = object : ClientIdService {
      override var clientIdValue: String?
        get() = ClientId.currentValue.get()
        set(value) = ClientId.currentValue.set(value)

      override fun isValid(clientId: ClientId?): Boolean =
        clientId == null || clientId == ClientId.localId || ClientSessionsManager.getAppSession(clientId) != null
    }

    /**
     * This stub always returns its one instance, so ClientId.isValid never falls back to true; the
     * platform's version can give null, for example when no application is running.
     */
    @JvmStatic
    fun tryGetInstance(): ClientIdService? = instance
  }
}
