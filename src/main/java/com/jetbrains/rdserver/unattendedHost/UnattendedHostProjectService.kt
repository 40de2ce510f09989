package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import java.util.UUID

/**
 * The unattended host's state for one project: the token a guest may join with once.
 */
class UnattendedHostProjectService(private val project: Project) {
  @Volatile
  private var singleUseToken: String? = null

  fun createOrGetSingleUseConnectionToken(): String = synchronized(this) {
    singleUseToken ?: UUID.randomUUID().toString().also { singleUseToken = it }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UnattendedHostProjectService = project.getService(UnattendedHostProjectService::class.java)
  }
}
