package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification
import com.jetbrains.rdserver.core.GuestProjectSession

/** Shows notifications to a guest: they go to the guest's client through its solution. */
class BackendNotificationsHost(private val session: GuestProjectSession) {
  fun notifyClient(notification: Notification) = session.solution.notifications.fire(notification)

  companion object {
    fun getInstance(session: GuestProjectSession): BackendNotificationsHost = session.getService(BackendNotificationsHost::class.java)
  }
}
