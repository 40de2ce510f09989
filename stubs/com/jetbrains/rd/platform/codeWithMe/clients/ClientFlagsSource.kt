// Stand-in for the host IDE platform: the flags a client sent when it joined.
package com.jetbrains.rd.platform.codeWithMe.clients

class ClientFlags(private val bits: Int) {
  fun has(flag: Int): Boolean = bits and flag == flag
}

fun interface ClientFlagsSource {
  fun flags(): ClientFlags?
}
