package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.access.ClientCertificateInfo
import com.jetbrains.rdserver.access.ClientSession
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The project's single-use connection token and the clients that joined with it. */
class UnattendedHostProjectService(private val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): UnattendedHostProjectService = project.getService(UnattendedHostProjectService::class.java)
  }

  @Volatile
  private var singleUseToken: String? = null
  private val tokenJoins = ConcurrentHashMap.newKeySet<String>()
  private val tokenFingerprints = ConcurrentHashMap.newKeySet<String>()

  @Synchronized
  fun createOrGetSingleUseConnectionToken(): String = singleUseToken ?: UUID.randomUUID().toString().also { singleUseToken = it }

  /** Spends the token when it is the current one: the client then counts as joined via token. */
  @Synchronized
  internal fun useConnectionToken(client: ClientCertificateInfo, token: String): Boolean {
    if (token != singleUseToken) return false
    singleUseToken = null
    tokenJoins.add(client.clientId.value)
    tokenFingerprints.add(client.fingerprint)
    return true
  }

  fun wasClientJoinedViaToken(userId: String): Boolean = userId in tokenJoins

  internal fun hasClientUsedValidTokenPreviously(session: ClientSession): Boolean =
    session.clientRef.element?.fingerprint in tokenFingerprints
}
