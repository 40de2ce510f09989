package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketWire
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.access.AccessHelper
import com.jetbrains.rdserver.access.ClientCertificateInfo
import com.jetbrains.rdserver.access.ClientSession
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** The project's single-use connection token and the clients that joined with it; on a direct-only host, started with
 *  the project, it listens for the guests' direct connections. */
class UnattendedHostProjectService(private val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): UnattendedHostProjectService = project.getService(UnattendedHostProjectService::class.java)
  }

  @Volatile
  private var singleUseToken: String? = null
  private val tokenJoins = ConcurrentHashMap.newKeySet<String>()
  private val tokenFingerprints = ConcurrentHashMap.newKeySet<String>()

  init {
    if (UnattendedHostManager.getInstance().isConnectibleViaDirectOnly()) listen()
  }

  /** Listens at the address and port of system properties rdserver.unattended.directAddress and .directPort (loopback
   *  and a free port by default) while the project is open: each guest's connection joins as a socket wire. */
  private fun listen() {
    val server = ServerSocket(Integer.getInteger("rdserver.unattended.directPort", 0), 50,
                              System.getProperty("rdserver.unattended.directAddress")?.let(InetAddress::getByName) ?: InetAddress.getLoopbackAddress())
    val address = server.inetAddress to server.localPort
    val manager = UnattendedHostManager.getInstance()
    project.lifetime.onTermination {
      server.close()
      if (manager.remoteDevConnectionAddress == address) manager.remoteDevConnectionAddress = null
    }
    manager.remoteDevConnectionAddress = address
    thread(name = "Direct connections to $project", isDaemon = true) {
      while (true) {
        val socket = try { server.accept() } catch (e: IOException) { break }
        val connection = project.lifetime.createNested()
        val wire = SocketWire(socket, connection)
        AccessHelper.getInstance(project).acceptWire(wire, connection)
        thread(name = wire.id, isDaemon = true, block = wire::run)
      }
    }
  }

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
