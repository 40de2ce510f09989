package com.jetbrains.rdserver.execution

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemProgressEvent
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.ExternalSystemTaskModel
import com.jetbrains.rdserver.core.GuestProjectSession

/** The build-tool tasks shown to a guest: each task run in the project, with its events, reaches the guest's models. */
class BackendExternalSystemHost(val session: GuestProjectSession) {
  /** Each task goes to the guest's solution from its start to its end, while the session lasts. */
  init {
    val tasks = session.solution.externalSystemTasks
    session.project.messageBus.connect(session.lifetime.createNestedDisposable())
      .subscribe(ExternalSystemTaskNotificationListener.TOPIC, object : ExternalSystemTaskNotificationListener {
        override fun onStart(id: ExternalSystemTaskId) {
          tasks[id.toModel(session.project)] = ExternalSystemTaskModel()
        }

        override fun onStatusChange(id: ExternalSystemTaskId, event: ExternalSystemProgressEvent<*>) {
          event.toModel()?.let { tasks[id.toModel(session.project)]?.events?.fire(it) }
        }

        override fun onEnd(id: ExternalSystemTaskId) {
          tasks.remove(id.toModel(session.project))
        }
      })
  }
}
