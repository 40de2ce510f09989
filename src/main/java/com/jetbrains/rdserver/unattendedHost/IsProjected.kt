package com.jetbrains.rdserver.unattendedHost

import java.awt.Component

/**
 * Whether [component] reaches the current client as the host's own screen: so for the controller of an unattended
 * host, whose client shows that screen, so that a point on it is a point on the client's screen too.
 */
fun isProjected(component: Component?): Boolean {
  if (component == null) return false
  val hostManager = UnattendedHostManager.getInstance()
  return hostManager.isUnattendedMode && hostManager.isUnderControllerClientId
}
