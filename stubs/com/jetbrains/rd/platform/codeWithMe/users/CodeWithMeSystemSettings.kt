// Stand-in for the host IDE platform: system settings of guest sessions. The lobby URL is read from the system
// property codeWithMe.lobbyUrl (loopback by default) and may be set.
package com.jetbrains.rd.platform.codeWithMe.users

import com.jetbrains.rd.util.reactive.Property
import java.net.URI

object CodeWithMeSystemSettings {
  val lobbyUrl = Property(URI(System.getProperty("codeWithMe.lobbyUrl") ?: "http://127.0.0.1/"))
}
