package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.clients.ClientFlags
import com.jetbrains.rd.platform.codeWithMe.clients.ClientFlagsSource
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicConnection
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicWire
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.protocol.GuestWire
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.guestconnect.CompletionHandler
import com.jetbrains.rdserver.guestconnect.GuestConnectionHandler
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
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
  private val handlers = ConcurrentHashMap<ClientId, GuestConnectionHandler>()

  fun clientLifetimes(): MutableMap<ClientId, ClientLifetime> = clientLifetimes

  /** A connection closed: the clients whose lifetime is over are forgotten. */
  fun onClosed() {
    clientLifetimes.values.removeIf { it.lifetimeDefinition.isNotAlive }
  }

  /** A guest's connection came in over [transportType], secured with [hostCertificate]: its client's hello asks the
   *  handler of that client to connect the wire; the wire let in gets a client session, each state it takes runs on
   *  the dispatch thread. */
  fun acceptConnection(connection: QuicConnection, transportType: TransportType, hostCertificate: HostCertificate) {
    logger.info("Accepted a $transportType connection from ${connection.remoteAddress}")
    acceptWire(QuicWire(connection), connection.lifetime)
  }

  /** A guest's [wire], relayed or direct, open while [lifetime] lasts: taken as [acceptConnection] takes a relayed one.
   *  A bad certificate pair or the host's DECLINE ends it and drops the handler, so the client is asked afresh when it
   *  tries again. */
  fun acceptWire(wire: GuestWire, lifetime: Lifetime) {
    wire.hello.advise(lifetime) { hello ->
      val request = ConnectionRequest(hello.clientId, hello.name, hello.description)
      val manager = UnattendedHostManager.getInstance()
      val handler = handlers.getOrPut(request.clientId) { GuestConnectionHandler(project, request, manager.isUnattendedMode) }
      handler.connect(wire, request).thenAccept { status ->
        if (status != WireConnectStatus.OK) return@thenAccept logger.info("Wire ${wire.id} of ${request.clientId} is not created")
        val session = ClientSession(this, LifetimeDefinition(lifetime), wire, hello.settings, token = hello.settings["token"])
        session.lifetimeDefinition.onTermination { handlers.remove(request.clientId)?.close() }
        session.clientRef.element = runCatching { ClientCertificateInfo(hello.certificates) }.getOrElse {
          session.lifetimeDefinition.terminate()
          return@thenAccept logger.warn("Refused the certificate pair of ${request.clientId}", it)
        }
        if (handler.answer == CompletionHandler.DECLINE) return@thenAccept application.invokeLater(ConnectionStateTask(session, ConnectionState.DECLINED))
        if (manager.password != null && hello.settings["password"] == manager.password) manager.onClientJoinedViaPassword(session.userId())
        wire.state.advise(session.lifetimeDefinition) { application.invokeLater(ConnectionStateTask(session, it)) }
      }
    }
  }

  fun getDisplayName(name: String): String = name.replace(RdConstants.notAllowedNameCharactersRegex, "").trim()

  /** The client is connected: it gets its client session and project session, with the session services that
   *  the plugin declares for guests; all of it ends with [lifetimeDefinition]. A guest the host accepted (not read-only)
   *  gets full access levels. An unattended host lets it join. */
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
    val protocol = Protocol(transport.id)
    val session = GuestProjectSession(clientId, project, ClientAppSessionImpl(clientId), Solution().apply { protocols[transport.id] = protocol }, lifetimeDefinition)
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
    if (handlers[clientId]?.answer == CompletionHandler.ACCEPT) ClientPermissionManager.getInstance(session).grantFullAccess()
    if (UnattendedHostManager.getInstance().isUnattendedMode) {
      val connection = ClientSession(this, lifetimeDefinition, transport, wireSettings, serverHost, token).also { it.clientRef.element = client }
      UnattendedClientJoin(this, lifetimeDefinition, SolutionModel().apply { solutions[transport.id] = session.solution }, connection, Endpoint(serverHost ?: ""),
                           protocol, clientId, ClientFlagsSource { wireSettings["flags"]?.toIntOrNull()?.let(::ClientFlags) },
                           session.appSession.getService(BackendPopupModelHost::class.java).uiModel,
                           session.getService(PerClientProtocolExtListenerManager::class.java)).invoke(project)
    }
    return session
  }
}
