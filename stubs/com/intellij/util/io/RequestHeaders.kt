// Stand-in for the host IDE platform: request header helpers of the built-in HTTP server.
package com.intellij.util.io

import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest

val HttpRequest.host: String? get() = headers().get(HttpHeaderNames.HOST)
val HttpRequest.origin: String? get() = headers().get(HttpHeaderNames.ORIGIN)
val HttpRequest.referrer: String? get() = headers().get(HttpHeaderNames.REFERER)
