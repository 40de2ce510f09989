package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicConnection
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.unattendedHost.UnattendedHostProjectService
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/** Lets guests into the project: keeps the lifetime of each connected client and starts its session. */
class AccessHelper(private val project: Project) {
  companion object {
    val logger = Logger.getInstance(AccessHelper::class.java)

    @JvmStatic
    fun getInstance(project: Project): AccessHelper = project.getService(AccessHelper::class.java)
  }

  private val clientLifetimes = ConcurrentHashMap<ClientId, ClientLifetime>()

  fun clientLifetimes(): MutableMap<ClientId, ClientLifetime> = clientLifetimes

  /** A connection closed: the clients whose lifetime is over are forgotten. */
  fun onClosed() {
    clientLifetimes.values.removeIf { it.lifetimeDefinition.isNotAlive }
  }

  /** A guest's connection came in over [transportType], secured with [hostCertificate]. */
  fun acceptConnection(connection: QuicConnection, transportType: TransportType, hostCertificate: HostCertificate) {
    logger.info("Accepted a $transportType connection from ${connection.remoteAddress}")
  }

  fun getDisplayName(name: String): String = name.replace(RdConstants.notAllowedNameCharactersRegex, "").trim()

  /** The client is connected: it gets its client session and project session, with the session services that
   *  the plugin declares for guests; all of it ends with [lifetimeDefinition]. */
  internal fun startSession(
    lifetimeDefinition: LifetimeDefinition,
    transport: ICodeWithMeWire,
    client: ClientCertificateInfo,
    downloadUrl: URI?,
    wireSettings: Map<String, String>,
    serverHost: String?,
    token: String?
  ): GuestProjectSession {
    val clientId = client.clientId
    logger.info("Starting session of ${client.commonName} ($clientId) over ${transport.id}, host $serverHost, client download $downloadUrl")
    if (token != null) UnattendedHostProjectService.getInstance(project).useConnectionToken(client, token)
    val session = GuestProjectSession(clientId, project, ClientAppSessionImpl(clientId), Solution(), lifetimeDefinition)
    ClientSessionsManager.register(session)
    lifetimeDefinition.onTermination {
      clientLifetimes.remove(clientId)
      ClientSessionsManager.unregister(session)
    }
    ClientId.withClientId(clientId) {
      for (service in ApplicationManager.serviceDescriptors.filter { it.level == ServiceLevel.PROJECT_CLIENT && it.client != "local" }) {
        session.getService(Class.forName(service.key, true, AccessHelper::class.java.classLoader))
      }
    }
    return session
  }
}
