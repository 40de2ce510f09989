package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime

/** The project session of a guest: the project it works in, its protocol solution and its session services. */
class GuestProjectSession(
  clientId: ClientId,
  project: Project,
  appSession: ClientAppSession,
  val solution: Solution,
  val lifetime: Lifetime
) : ClientProjectSessionImpl(clientId, project, appSession)
