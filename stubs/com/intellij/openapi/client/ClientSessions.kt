// Stand-in for the host IDE platform: client sessions, one per user of the application and of each project,
// with their own services from the plugin descriptor (attribute client="guest" / "local" / "all"); each user of a
// project is in its user list while its session lasts.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.isLocal
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.UserModel
import java.util.concurrent.CopyOnWriteArrayList

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val isLocal: Boolean get() = clientId.isLocal
  val isGuest: Boolean get() = !isLocal
}

interface ClientAppSession : ClientSession

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

private fun acceptsClient(client: String?, clientId: ClientId) = when (client) {
  "guest" -> !clientId.isLocal
  "local" -> clientId.isLocal
  else -> true
}

open class ClientAppSessionImpl(override val clientId: ClientId) : ComponentManagerImpl(ServiceLevel.APP_CLIENT), ClientAppSession {
  override fun acceptsClient(client: String?) = acceptsClient(client, clientId)
  override fun toString() = "ClientAppSession($clientId)"
}

open class ClientProjectSessionImpl(
  override val clientId: ClientId,
  override val project: Project,
  override val appSession: ClientAppSession
) : ComponentManagerImpl(ServiceLevel.PROJECT_CLIENT), ClientProjectSession {
  override fun acceptsClient(client: String?) = acceptsClient(client, clientId)
  override fun toString() = "ClientProjectSession($clientId, ${project.name})"
}

object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList<ClientAppSession>()
  private val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()

  @JvmStatic
  fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? =
    appSessions.firstOrNull { it.clientId == clientId }
      ?: if (clientId.isLocal) ClientAppSessionImpl(clientId).also { appSessions.add(it) } else null

  @JvmStatic
  fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
    projectSessions.firstOrNull { it.project == project && it.clientId == clientId }

  @JvmStatic
  fun getProjectSessions(project: Project, includeLocal: Boolean): List<ClientProjectSession> =
    projectSessions.filter { it.project == project && (includeLocal || !it.isLocal) }

  fun registerLocal(project: Project) {
    register(ClientProjectSessionImpl(ClientId.localId, project, getAppSession(ClientId.localId)!!))
  }

  /** Adds a session of a joined client (its app session too, when it is new) and starts its preloaded services
   *  under its client id. */
  fun register(session: ClientProjectSession) {
    if (appSessions.none { it.clientId == session.clientId }) appSessions.add(session.appSession)
    projectSessions.add(session)
    UserManager.getInstance(session.project).users.add(UserModel(session.clientId.value, session.clientId.value))
    ClientId.withClientId(session.clientId) { (session as? ComponentManagerImpl)?.preloadServices() }
  }

  /** Removes the session and disposes its services; the app session goes with the client's last project session. */
  fun unregister(session: ClientProjectSession) {
    if (!projectSessions.remove(session)) return
    UserManager.getInstance(session.project).users.removeIf { it.id == session.clientId.value }
    session.dispose()
    if (projectSessions.none { it.clientId == session.clientId }) {
      appSessions.removeIf { it.clientId == session.clientId && !it.isLocal }
      if (!session.isLocal) session.appSession.dispose()
    }
  }
}
