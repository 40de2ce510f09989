package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientSessionsManager
import java.awt.Component
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap

/** The host's components that a guest's client shows, each with its top-left corner on the client's screen. */
class BackendClientComponentHost {
  private val anchors = ConcurrentHashMap<Component, Point>()

  fun setAnchorScreenPosition(component: Component, clientScreenPosition: Point?) {
    if (clientScreenPosition == null) anchors.remove(component) else anchors[component] = Point(clientScreenPosition)
  }

  /** The nearest of [component] and its parents that the client shows, with its position on the client's screen. */
  fun getAnchorComponentAndScreenPosition(component: Component): Pair<Component, Point>? =
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { anchor -> anchors[anchor]?.let { anchor to Point(it) } }

  companion object {
    /** The current client's. */
    @JvmStatic
    fun getInstance(): BackendClientComponentHost =
      ClientSessionsManager.getAppSession()!!.getService(BackendClientComponentHost::class.java)

    @JvmStatic
    fun getInstanceIfCreated(): BackendClientComponentHost? =
      ClientSessionsManager.getAppSession()?.getServiceIfCreated(BackendClientComponentHost::class.java)
  }
}
