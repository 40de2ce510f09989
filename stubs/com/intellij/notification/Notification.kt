// Stand-in for the host IDE platform: a notification for the user.
package com.intellij.notification

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  override fun toString() = "Notification($groupId, $title, $content, $type)"
}
