package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.util.lifetime.Lifetime

/** The host run without a user at it (system property rdserver.unattended): the guest who joined with the host's
 *  token or password controls it. */
class UnattendedHostManager {
  companion object {
    @JvmStatic
    fun getInstance(): UnattendedHostManager = ApplicationManager.getApplication().getService(UnattendedHostManager::class.java)
  }

  @Volatile
  var isUnattendedMode: Boolean = System.getProperty("rdserver.unattended").toBoolean()

  @Volatile
  private var controllerUserId: String? = null

  val isUnderControllerClientId: Boolean get() = isControllerClientId(ClientId.current)

  fun isControllerClientId(clientId: ClientId): Boolean = clientId.value == controllerUserId

  /** Makes the user the controller of the host while [lifetime] lasts. */
  fun setControllerClientId(lifetime: Lifetime, userId: String) {
    controllerUserId = userId
    lifetime.onTermination { if (controllerUserId == userId) controllerUserId = null }
  }
}
