/*
 * Keeps one web socket from the host to the lobby alive. Each [connect] attempt gets its own
 * [SocketListener] and a lifetime nested in the session's. OpenTask, TextTask and CloseTask find
 * the session again through [of] and call [onOpen], [onText] and [onClose]. A failed attempt ends
 * its lifetime and [retry] schedules the next one after [retryDelay]. A successful one is pinged
 * every fifteen seconds until its lifetime ends.
 */
package com.jetbrains.rdserver.access

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Signal
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** The host's web socket to the lobby: connects, pings while open, hands on the lobby's messages and connects
 *  again after an error, up to [MAX_ATTEMPTS] times. */
class LobbyClientSession(val serverUri: URI, private val lifetime: Lifetime, private val retryDelay: Duration = Duration.ofSeconds(1)) {
  companion object {
    /**
     * Counts attempts, not retries: indexes 0 to 4 give at most five calls to [connect].
     */
    const val MAX_ATTEMPTS = 5
    private const val MAX_UNANSWERED_PINGS = 3
    /**
     * Weak keys let a listener's entry go once nothing else holds the listener; synchronized
     * because tasks look it up from other threads.
     */
    private val sessions = Collections.synchronizedMap(WeakHashMap<SocketListener, LobbyClientSession>())

    internal fun of(listener: SocketListener): LobbyClientSession? = sessions[listener]
  }

  /**
   * One counter shared by every attempt's listener and by [schedulePing]; [onOpen] sets it back to
   * zero.
   */
  private val unansweredPings = Ref.IntRef()

  /** Text messages from the lobby. */
  val messages = Signal<String>()

  @Volatile
  var webSocket: WebSocket? = null
    private set

  fun connect(index: Int = 0) {
    if (!lifetime.isAlive) return
    // Ending this lifetime aborts the socket, or stops the pings, of this attempt only; it also
    // ends when [lifetime] ends.
    val connectionLifetime = LifetimeDefinition(lifetime)
    val listener = SocketListener(this, unansweredPings, connectionLifetime, index)
    // Registered before the build starts, so tasks the listener runs during the handshake can
    // already find this session.
    sessions[listener] = this
    HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(serverUri, listener).whenComplete { socket, error ->
      if (error != null) {
        LogProvider.logger().warn("Cannot connect to $serverUri", error)
        // The failed attempt's lifetime is ended before the next attempt makes its own.
        connectionLifetime.terminate()
        retry(index)
      }
      else {
        connectionLifetime.onTermination { socket.abort() }
        schedulePing(socket, connectionLifetime)
      }
    }
  }

  fun retry(index: Int) {
    // With [MAX_ATTEMPTS] 5, retry(3) still schedules connect(4), but retry(4) returns since 5 >=
    // 5.
    if (index + 1 >= MAX_ATTEMPTS || !lifetime.isAlive) return
    CompletableFuture.delayedExecutor(retryDelay.toMillis(), TimeUnit.MILLISECONDS).execute { connect(index + 1) }
  }

  private fun schedulePing(socket: WebSocket, connectionLifetime: Lifetime) {
    CompletableFuture.delayedExecutor(15, TimeUnit.SECONDS).execute {
      if (!connectionLifetime.isAlive) return@execute
      // The count is compared before it is increased. From zero, three ticks send pings and raise
      // it to 3. The fourth tick, about sixty seconds after the first was scheduled unless the
      // count is reset, aborts the socket instead.
      if (unansweredPings.element++ >= MAX_UNANSWERED_PINGS) return@execute socket.abort()
      socket.sendPing(ByteBuffer.allocate(0))
      schedulePing(socket, connectionLifetime)
    }
  }

  internal fun onOpen(socket: WebSocket) {
    LogProvider.logger().info("Connected to $serverUri")
    unansweredPings.element = 0
    webSocket = socket
  }

  internal fun onText(text: String) = messages.fire(text)

  internal fun onClose(statusCode: Int, reason: String) {
    LogProvider.logger().info("Disconnected from $serverUri: $statusCode $reason")
    webSocket = null
  }
}
