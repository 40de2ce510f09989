package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.changes.ChangeListListener
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The local-changes windows a guest has open, each known by its window id and served by its handler. */
class BackendLocalChangesHost(session: GuestProjectSession) {
  private val handlers = ConcurrentHashMap<Int, BackendLocalChangesWindowHandler>()
  private val lastWindowId = AtomicInteger()

  /** A view the guest's client opens gets a window, whose tree shows the project's changes as they change. */
  init {
    val changes = ChangeListManager.getInstance(session.project)
    session.solution.localChangesViews.view(session.lifetime) { lifetime, _, view ->
      val handler = getHandler(openWindow(lifetime).also { view.windowId.set(it) })!!
      val update = ChangeListListener { view.nodeIds.set(handler.updateTree(changes.changesTree)) }
      session.project.messageBus.connect(lifetime.createNestedDisposable()).subscribe(ChangeListListener.TOPIC, update)
      update.changeListUpdateDone()
    }
  }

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
