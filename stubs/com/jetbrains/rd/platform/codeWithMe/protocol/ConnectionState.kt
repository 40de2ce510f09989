// Stand-in for the host IDE platform: the state of a guest's connection.
package com.jetbrains.rd.platform.codeWithMe.protocol

sealed class ConnectionState {
  object NOT_CONNECTED : ConnectionState()
  object CONNECTED : ConnectionState()
  object CLOSED : ConnectionState()
  object FAULTED : ConnectionState()
  object DECLINED : ConnectionState()
}
