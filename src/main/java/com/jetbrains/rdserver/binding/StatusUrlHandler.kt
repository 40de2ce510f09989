package com.jetbrains.rdserver.binding

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** Takes a status link the lobby sent on. */
class StatusUrlHandler {
  fun handle(project: Project?, url: String) {
    Logger.getInstance(StatusUrlHandler::class.java).info("Status link ${project?.name ?: ""}: $url")
  }
}
