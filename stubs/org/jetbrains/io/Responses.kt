// Stand-in for the host IDE platform: sending a response of the built-in HTTP server; the channel is closed after it.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion

fun FullHttpResponse.send(channel: Channel, request: HttpRequest?) {
  headers().set(HttpHeaderNames.CONTENT_LENGTH, content().readableBytes()).set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
  channel.writeAndFlush(this).addListener(ChannelFutureListener.CLOSE)
}

fun HttpResponseStatus.send(channel: Channel, request: HttpRequest?) =
  DefaultFullHttpResponse(HttpVersion.HTTP_1_1, this).send(channel, request)
