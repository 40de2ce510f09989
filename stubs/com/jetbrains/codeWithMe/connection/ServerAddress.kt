// Stand-in for the host IDE platform: the address guests connect to, printed as given.
package com.jetbrains.codeWithMe.connection

class ServerAddress(private val address: String) {
  override fun toString(): String = address
}
