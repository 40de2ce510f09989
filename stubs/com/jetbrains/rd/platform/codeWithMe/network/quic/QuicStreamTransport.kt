// Stand-in for the host IDE platform: the stream transport of a QUIC connection.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.protocol.StreamTransport

class QuicStreamTransport : StreamTransport
