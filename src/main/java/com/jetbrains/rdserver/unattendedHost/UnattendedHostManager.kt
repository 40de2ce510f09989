package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.access.ConnectionRequest
import com.jetbrains.rdserver.guestconnect.CompletionHandler
import java.util.concurrent.CompletableFuture
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/** The host run without a user at it (system property rdserver.unattended): guests are let in without asking, and
 *  the guest who joined with the host's token or password controls it. */
class UnattendedHostManager {
  companion object {
    @JvmStatic
    fun getInstance(): UnattendedHostManager = ApplicationManager.getApplication().getService(UnattendedHostManager::class.java)
  }

  @Volatile
  var isUnattendedMode: Boolean = System.getProperty("rdserver.unattended").toBoolean()

  @Volatile
  private var controllerUserId: String? = null
  private val passwordJoins = ConcurrentHashMap.newKeySet<String>()

  /** The password a guest may join with (system property rdserver.unattended.password), if any. */
  @Volatile
  var password: String? = System.getProperty("rdserver.unattended.password")

  /** Direct-only (system property rdserver.unattended.directOnly): guests reach the unattended host at its connection
   *  address, with no relay. */
  @Volatile
  var isDirectOnly: Boolean = isUnattendedMode && System.getProperty("rdserver.unattended.directOnly").toBoolean()

  /** The address and port the host accepts direct connections at, once it listens. */
  @Volatile
  var remoteDevConnectionAddress: Pair<InetAddress, Int>? = null

  val isUnderControllerClientId: Boolean get() = isUnderControllerClientId()

  fun isConnectibleViaDirectOnly(): Boolean = isDirectOnly

  fun isControllerClientId(clientId: ClientId): Boolean = clientId.value == controllerUserId

  /** Makes the user the controller of the host while [lifetime] lasts. */
  fun setControllerClientId(lifetime: Lifetime, userId: String) {
    controllerUserId = userId
    lifetime.onTermination { if (controllerUserId == userId) controllerUserId = null }
  }

  fun onClientJoinedViaPassword(userId: String) {
    passwordJoins.add(userId)
  }

  fun wasClientJoinedViaPassword(userId: String): Boolean = userId in passwordJoins

  fun shouldAutomaticallyAcceptGuest(project: Project, request: ConnectionRequest): CompletableFuture<CompletionHandler> =
    CompletableFuture.completedFuture(CompletionHandler.ACCEPT)
}
