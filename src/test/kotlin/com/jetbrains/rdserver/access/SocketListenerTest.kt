/*
 * Runs a small web-socket lobby on loopback with Netty and points the lobby URL at it, then checks
 * that hosting the project connects to it, survives a text message split over frames, connects
 * again after a protocol error and is closed when all relay sessions end. Each completed handshake
 * is handed to the test through a queue, so the test sees every connection the host opens.
 */
package com.jetbrains.rdserver.access

import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.binding.RelayService
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SocketListenerTest {
  /**
   * One event-loop thread serves both the listening channel and every accepted connection.
   */
  private val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
  /**
   * The channel of each connection whose web-socket handshake finished, in the order they
   * finished.
   */
  private val handshakes = LinkedBlockingQueue<Channel>()

  /** A lobby on loopback: it hands on each opened web socket. */
  private val lobby = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        // HTTP is decoded and aggregated into full requests of up to 65536 bytes so the protocol
        // handler can upgrade requests on the /lobby path to web sockets.
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 16), WebSocketServerProtocolHandler("/lobby"),
          object : ChannelInboundHandlerAdapter() {
            override fun userEventTriggered(context: ChannelHandlerContext, event: Any) {
              // The event is passed on so handlers later in the pipeline still receive it.
              if (event is WebSocketServerProtocolHandler.HandshakeComplete) handshakes.add(context.channel())
              super.userEventTriggered(context, event)
            }
          })
      }
    }).bind("127.0.0.1", 0).sync().channel()

  @AfterEach
  fun stop() {
    // Stops the event loop with no quiet period and at most one second of waiting, which also
    // closes the lobby's listening channel.
    group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
  }

  @Test
  fun `hosting connects to the lobby's web socket, connects again after an error and closes when hosting ends`() = GuestFixture().use { fixture ->
    val lobbyUrl = CodeWithMeSystemSettings.lobbyUrl.value
    CodeWithMeSystemSettings.lobbyUrl.value = URI("http://127.0.0.1:${(lobby.localAddress() as InetSocketAddress).port}/lobby")
    try {
      // Reading relay starts the relay server through the fixture's lazy property; the test then
      // expects the host to connect to the lobby.
      fixture.relay
      // poll waits up to five seconds; a null means no handshake arrived, and checkNotNull fails
      // the test with the message.
      val first = checkNotNull(handshakes.poll(5, TimeUnit.SECONDS)) { "hosting connects to the lobby" }
      // a text in two frames is taken whole: the connection stays
      first.write(TextWebSocketFrame(false, 0, "a long "))
      // The first frame was only written, not flushed; this flush sends both frames together, the
      // second ending the message.
      first.writeAndFlush(ContinuationWebSocketFrame(true, 0, "lobby message"))
      // await returns false when the channel has not closed within two seconds, meaning the host
      // kept the connection.
      assertFalse(first.closeFuture().await(2, TimeUnit.SECONDS), "the connection fails on a text in parts")
      // a frame with a reserved opcode: a protocol error for the client
      first.pipeline().firstContext().writeAndFlush(Unpooled.wrappedBuffer(byteArrayOf(0x8b.toByte(), 0)))
      // A second handshake shows the host connected again after the error.
      val second = checkNotNull(handshakes.poll(5, TimeUnit.SECONDS)) { "the session connects again after the error" }
      fixture.project.service<RelayService>().terminateAllSessions()
      // Ending all relay sessions closes the host's lobby connection within five seconds.
      assertTrue(second.closeFuture().await(5, TimeUnit.SECONDS))
    }
    finally {
      // The finally block restores the lobby URL even when an assertion above fails.
      CodeWithMeSystemSettings.lobbyUrl.value = lobbyUrl
    }
  }
}
