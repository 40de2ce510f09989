// Stand-in for the host IDE platform: the users taking part in a project, each with its name and client id.
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class UserModel(val id: String, val name: String)

val UserModel.clientId: ClientId get() = ClientId(id)

@Service(Service.Level.PROJECT)
class UserManager {
  val users = CopyOnWriteArrayList<UserModel>()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
  }
}
