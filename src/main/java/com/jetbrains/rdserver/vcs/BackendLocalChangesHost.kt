package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The local-changes windows a guest has open, each known by its window id and served by its handler. */
class BackendLocalChangesHost {
  private val handlers = ConcurrentHashMap<Int, BackendLocalChangesWindowHandler>()
  private val lastWindowId = AtomicInteger()

  /** The guest opens a local-changes window: it gets its handler, known by the returned id until [lifetime] ends. */
  fun openWindow(lifetime: Lifetime): Int {
    val windowId = lastWindowId.incrementAndGet()
    handlers[windowId] = BackendLocalChangesWindowHandler()
    lifetime.onTermination { handlers.remove(windowId) }
    return windowId
  }

  fun getHandler(windowId: Int): BackendLocalChangesWindowHandler? = handlers[windowId]

  companion object {
    fun getInstance(project: Project, clientId: ClientId): BackendLocalChangesHost =
      ClientSessionsManager.getProjectSession(project, clientId)!!.service()
  }
}
