// Stand-in for the host IDE platform: the notification that asks the host's user to let a guest in. The stand-in
// answers as the user would, from the registry key codeWithMe.access.answer (ACCEPTED by default).
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture

object AccessNotification {
  enum class Answer { ACCEPTED, READ_ONLY, DECLINED }

  fun showNewAccessNotification(project: Project, lifetime: Lifetime, clientId: ClientId, description: String, userName: String): CompletableFuture<Answer> =
    CompletableFuture.completedFuture(Answer.valueOf(Registry.stringValue("codeWithMe.access.answer").ifEmpty { "ACCEPTED" }))
}
