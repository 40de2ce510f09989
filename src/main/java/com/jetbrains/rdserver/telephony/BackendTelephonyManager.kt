package com.jetbrains.rdserver.telephony

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

/**
 * Calls between the project's users: whether they are enabled.
 */
class BackendTelephonyManager {
  val isTelephonyEnabled = Property(false)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BackendTelephonyManager = project.getService(BackendTelephonyManager::class.java)
  }
}
