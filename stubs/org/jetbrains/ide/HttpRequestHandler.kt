// Stand-in for the host IDE platform: the built-in HTTP server. Real netty serves the registered
// HttpRequestHandler extensions (com.intellij.httpRequestHandler) on a loopback port.
package org.jetbrains.ide

import com.intellij.openapi.extensions.ExtensionPointName
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.util.concurrent.DefaultThreadFactory
import java.net.InetSocketAddress
import org.jetbrains.io.send

abstract class HttpRequestHandler {
  enum class OriginCheckResult { ALLOW, FORBID }

  open fun isSupported(request: FullHttpRequest): Boolean = request.method() == HttpMethod.GET || request.method() == HttpMethod.HEAD

  /**
   * This stub forbids every request unless the handler overrides this; the platform's default
   * allows requests of local origin.
   */
  open fun isOriginAllowed(request: HttpRequest): OriginCheckResult = OriginCheckResult.FORBID

  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<HttpRequestHandler>("com.intellij.httpRequestHandler")
  }
}

/** Started on first request; each request goes to the first handler that supports it and processes it. */
class BuiltInServerManager private constructor() {
  private val group = MultiThreadIoEventLoopGroup(1, DefaultThreadFactory("built-in-server", true), NioIoHandler.newFactory())

  /**
   * This stub binds an ephemeral loopback port on first use, unlike the platform's built-in
   * server, which listens on a port from a fixed default range.
   */
  val port: Int = (ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), Dispatcher())
      }
    })
    .bind("127.0.0.1", 0).sync().channel().localAddress() as InetSocketAddress).port

  private class Dispatcher : SimpleChannelInboundHandler<FullHttpRequest>() {
    override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
      for (handler in HttpRequestHandler.EP_NAME.extensionList) {
        if (!handler.isSupported(request)) continue
        if (handler.isOriginAllowed(request) == HttpRequestHandler.OriginCheckResult.FORBID) {
          return HttpResponseStatus.FORBIDDEN.send(context.channel(), request)
        }
        if (handler.process(QueryStringDecoder(request.uri()), request, context)) return
      }
      HttpResponseStatus.NOT_FOUND.send(context.channel(), request)
    }
  }

  companion object {
    private val server by lazy { BuiltInServerManager() }

    @JvmStatic
    fun getInstance(): BuiltInServerManager = server
  }
}
