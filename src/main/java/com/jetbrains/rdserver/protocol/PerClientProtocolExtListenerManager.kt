package com.jetbrains.rdserver.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Signal

/** Tells the listeners of a client's protocol extensions when they are set up and when its solution is preloaded. */
class PerClientProtocolExtListenerManager {
  val listenersInitialized = Signal<ClientId?>()
  val solutionPreloadFinished = Signal<Pair<ClientId?, String>>()

  fun initializeListeners(clientId: ClientId?) = listenersInitialized.fire(clientId)

  fun handleSolutionPreloadFinished(project: Project, clientId: ClientId?, userId: String) = solutionPreloadFinished.fire(clientId to userId)
}
