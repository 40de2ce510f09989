package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Forwards the project's ports to guests: each connection a guest opens gets a socket to the port on this
 * machine, read on a thread of its own; the socket is closed when the connection is. A connection to a port
 * nobody listens on is closed at once.
 */
class BackendPortForwardingModelHost(session: GuestProjectSession) {
  init {
    session.solution.forwardedConnections.view(session.lifetime) { lt, connectionId, connection ->
      forwardConnection(lt, connectionId, connection, connection.port)
    }
  }

  companion object {
    val LOG = Logger.getInstance(BackendPortForwardingModelHost::class.java)

    @JvmStatic
    fun getInstance(project: Project): BackendPortForwardingModelHost = project.getService(BackendPortForwardingModelHost::class.java)
  }

  fun forwardConnection(lt: Lifetime, connectionId: String, rdConnection: RdConnection, port: Int) {
    val socket = try {
      Socket(InetAddress.getLoopbackAddress(), port)
    } catch (e: IOException) {
      LOG.warn(e)
      return rdConnection.closeSocket()
    }
    rdConnection.closed.advise(lt) { closed -> if (closed) socket.close() }
    lt.onTermination { socket.close() }
    val threadName = "Port forwarding $port $connectionId"
    thread(name = threadName, isDaemon = true) { MonitorConnectionLambda(threadName, lt, rdConnection, connectionId, socket).invoke() }
  }
}

/** Closes the connection, and with it the host's socket. */
internal fun RdConnection.closeSocket() {
  closed.value = true
}
