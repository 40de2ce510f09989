package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress

/**
 * The host running unattended: a guest may be its controller, and a guest may reach it directly at its
 * connection address (direct-only: no relay).
 */
class UnattendedHostManager {
  @Volatile
  var isUnattendedMode: Boolean = false

  @Volatile
  var isDirectOnly: Boolean = false

  /** The address and port the host accepts direct connections at, once it listens. */
  @Volatile
  var remoteDevConnectionAddress: Pair<InetAddress, Int>? = null

  @Volatile
  private var controllerClientId: String? = null

  val isUnderControllerClientId: Boolean
    get() = isUnderControllerClientId()

  fun isConnectibleViaDirectOnly(): Boolean = isDirectOnly

  fun isControllerClientId(clientId: ClientId): Boolean = clientId.value == controllerClientId

  /** Makes [clientId] the controller while [lifetime] lasts. */
  fun setControllerClientId(lifetime: Lifetime, clientId: String) {
    controllerClientId = clientId
    lifetime.onTermination { if (controllerClientId == clientId) controllerClientId = null }
  }

  companion object {
    @JvmStatic
    fun getInstance(): UnattendedHostManager = ApplicationManager.getApplication().getService(UnattendedHostManager::class.java)
  }
}
