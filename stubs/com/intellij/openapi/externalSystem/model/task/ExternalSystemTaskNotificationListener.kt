// Stand-in for the host IDE platform: a build-tool task run in a project. Its start, each of its progress events
// and its end are told to the project's listeners.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemProgressEvent
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface ExternalSystemTaskNotificationListener {
  fun onStart(id: ExternalSystemTaskId) {}
  fun onStatusChange(id: ExternalSystemTaskId, event: ExternalSystemProgressEvent<*>) {}
  fun onEnd(id: ExternalSystemTaskId) {}

  companion object {
    @JvmField
    val TOPIC = Topic("external system task notifications", ExternalSystemTaskNotificationListener::class.java)
  }
}

/** Runs the task [id] in [project]: its start, each of [events], its end. */
fun runTask(project: Project, id: ExternalSystemTaskId, vararg events: ExternalSystemProgressEvent<*>) {
  val listener = project.messageBus.syncPublisher(ExternalSystemTaskNotificationListener.TOPIC)
  listener.onStart(id)
  events.forEach { listener.onStatusChange(id, it) }
  listener.onEnd(id)
}
