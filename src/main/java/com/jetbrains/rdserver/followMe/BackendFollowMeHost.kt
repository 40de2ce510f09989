package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession

/** A guest's requests to follow another user, and to stop, as its client sets them on its protocol model. */
class BackendFollowMeHost(session: GuestProjectSession) : LifetimedService() {
  init {
    session.solution.followMe.advise(serviceLifetime) { request ->
      val manager = FollowMeManager.getInstance(session.project)
      if (request == null) manager.unregisterFollower(session.clientId)
      else manager.registerFollower(session.clientId, ClientId(request.clientId), request.fullSync)
    }
  }
}
