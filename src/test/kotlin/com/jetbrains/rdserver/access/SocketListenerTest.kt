/*
 * Starts a Netty WebSocket server on loopback and connects a ClientSession2 to it. It checks three
 * things: text frames make the round trip into the session's messages signal,
 * SocketListener.onPong zeroes the counter it is given, and a protocol error makes the session
 * connect again. The server reports each completed handshake into a shared queue, and the test
 * polls that queue to know when a first or a retried connection is up. The queue is filled on the
 * event loop thread and read on the test thread, which is why it is a LinkedBlockingQueue. The
 * event loop group is shut down after each test.
 */
package com.jetbrains.rdserver.access

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class SocketListenerTest {
  /**
   * One event loop thread serves the bound server channel and every accepted child channel.
   */
  private val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
  /**
   * Each element is one finished handshake, so a second element after the first means the client
   * connected again.
   */
  private val handshakes = LinkedBlockingQueue<Channel>()

  /** A lobby on loopback: echoes text; "drop" answers with a broken frame. */
  private val lobby = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        // The order matters. HttpServerCodec decodes HTTP, and the aggregator joins the upgrade
        // request into one full request of at most 1 shl 16 = 65536 bytes. The protocol handler
        // then performs the handshake on path /lobby and passes later frames on to the last
        // handler.
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 16), WebSocketServerProtocolHandler("/lobby"),
          object : SimpleChannelInboundHandler<TextWebSocketFrame>() {
            // Writing from the pipeline's first context sends the bytes out below every encoder,
            // so they leave as raw bytes rather than as a frame built by the WebSocket encoder.
            override fun channelRead0(context: ChannelHandlerContext, frame: TextWebSocketFrame) {
              // a frame with a reserved opcode: a protocol error for the client
              if (frame.text() == "drop") context.pipeline().firstContext().writeAndFlush(Unpooled.wrappedBuffer(byteArrayOf(0x8b.toByte(), 0))) else context.writeAndFlush(TextWebSocketFrame("echo " + frame.text()))
            }

            override fun userEventTriggered(context: ChannelHandlerContext, event: Any) {
              if (event is WebSocketServerProtocolHandler.HandshakeComplete) handshakes.add(context.channel())
              // The event is passed on so the rest of the pipeline still sees it.
              super.userEventTriggered(context, event)
            }
          })
      }
    }).bind("127.0.0.1", 0).sync().channel()

  @AfterEach
  fun stop() {
    group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
  }

  private fun waitFor(condition: () -> Boolean) {
    // Polls every 10 ms for at most 5 seconds and returns quietly on timeout, so the caller's next
    // step is what fails.
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    while (!condition() && System.nanoTime() < end) Thread.sleep(10)
  }

  @Test
  fun `open and text reach the session, a pong resets the counter and an error retries`() {
    val lifetime = LifetimeDefinition()
    // The bind asked for port 0, so the real port is read back from the server channel's local
    // address.
    val session = ClientSession2(URI("ws://127.0.0.1:${(lobby.localAddress() as InetSocketAddress).port}/lobby"), lifetime, Duration.ofMillis(10))
    val messages = LinkedBlockingQueue<String>()
    session.messages.advise(lifetime) { messages.add(it) }
    session.connect()
    // The server side has finished the handshake. The client's webSocket field may be set a little
    // later, hence the waitFor below.
    assertNotNull(handshakes.poll(5, TimeUnit.SECONDS))
    waitFor { session.webSocket != null }
    session.webSocket!!.sendText("hello", true)
    assertEquals("echo hello", messages.poll(5, TimeUnit.SECONDS))

    // The counter starts at 2 so that the assertion sees it change to 0.
    val counter = Ref.IntRef().apply { element = 2 }
    // A fresh listener with its own lifetime and 0 as the last argument; only onPong is called,
    // with null as its data.
    SocketListener(session, counter, LifetimeDefinition(), 0).onPong(session.webSocket, null)
    assertEquals(0, counter.element)

    // The server answers "drop" with a broken frame, and the test expects a second handshake to
    // follow.
    session.webSocket!!.sendText("drop", true)
    assertNotNull(handshakes.poll(5, TimeUnit.SECONDS), "the session connects again after the error")
    // Ending the lifetime also ends the advise on the messages signal.
    lifetime.terminate()
  }
}
