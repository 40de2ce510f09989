package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Whether the host runs unattended, and which client controls it then. */
@Service
class UnattendedHostManager {
  @Volatile
  var isUnattendedMode = false

  @Volatile
  var controllerClientId: ClientId? = null

  val isUnderControllerClientId: Boolean get() = isControllerClientId(ClientId.current)

  fun isControllerClientId(clientId: ClientId): Boolean = clientId == controllerClientId

  companion object {
    @JvmStatic
    fun getInstance(): UnattendedHostManager = service()
  }
}
