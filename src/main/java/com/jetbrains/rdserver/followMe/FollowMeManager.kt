package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.UserModel
import com.jetbrains.rd.platform.codeWithMe.users.clientId

/** Who follows whom among the users of a project. */
class FollowMeManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project): FollowMeManager = project.getService(FollowMeManager::class.java)
  }

  fun getUser(clientId: ClientId): UserModel = UserManager.getInstance(project).users.first { it.clientId == clientId }
}
