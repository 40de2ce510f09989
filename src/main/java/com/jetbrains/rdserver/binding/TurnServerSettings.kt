package com.jetbrains.rdserver.binding

import com.intellij.openapi.project.Project

/**
 * The TURN server the project's relay is allocated on (url as turn:host[:port]) and its credentials.
 */
class TurnServerSettings {
  @Volatile
  var url: String = ""

  @Volatile
  var username: String = ""

  @Volatile
  var password: String = ""

  companion object {
    @JvmStatic
    fun getInstance(project: Project): TurnServerSettings = project.getService(TurnServerSettings::class.java)
  }
}
