/*
 * Tracks, for each follower, the one user it follows. Registration ties the pair to a lifetime
 * that ends with this service or with either guest's session. It also subscribes a
 * FollowMeSynchronizer to the project's file-editor events for as long as that lifetime lasts.
 * Unregistering, or any of those ends, removes the entry and the subscription.
 */
package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.UserModel
import com.jetbrains.rd.platform.codeWithMe.users.clientId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.editors.FollowMeSynchronizer
import java.util.concurrent.ConcurrentHashMap

/** Who follows whom among the users of a project. A follower's editors keep in step with the followed user's. */
class FollowMeManager(private val project: Project) : LifetimedService() {
  /**
   * [lifetime] is owned by this pair: terminating it drops the entry and disposes the
   * synchronizer's subscription.
   */
  private class Following(val whom: ClientId, val fullSync: Boolean, val lifetime: LifetimeDefinition) {
    lateinit var synchronizer: FollowMeSynchronizer
  }

  /**
   * Keyed by the follower, so each follower follows at most one user at a time.
   */
  private val followers = ConcurrentHashMap<ClientId, Following>()

  /**
   * Throws NoSuchElementException when no user has [clientId].
   */
  fun getUser(clientId: ClientId): UserModel = UserManager.getInstance(project).users.first { it.clientId == clientId }

  /**
   * [who] follows [whom] until either session ends; with [fullSync] it keeps following when it selects another file
   * itself.
   */
  fun registerFollower(who: ClientId, whom: ClientId, fullSync: Boolean) {
    // Registering again replaces the earlier following, ending its lifetime first.
    unregisterFollower(who)
    // Only guest sessions count, so a user without a GuestProjectSession does not bound the
    // following; only the service's lifetime does.
    val sessions = listOf(who, whom).mapNotNull { ClientSessionsManager.getProjectSession(project, it) as? GuestProjectSession }
    val following = Following(whom, fullSync, serviceLifetime.intersect(*sessions.map { it.lifetime }.toTypedArray()))
    followers[who] = following
    // The two-argument remove drops the entry only while it is still this following, so ending an
    // old one cannot remove a newer registration.
    following.lifetime.onTermination { followers.remove(who, following) }
    following.synchronizer = FollowMeSynchronizer(following.lifetime, who, whom, project)
    project.messageBus.connect(following.lifetime.createNestedDisposable())
      .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, following.synchronizer)
  }

  /**
   * False when [who] follows nobody, follows someone other than [whom], or follows without full
   * sync.
   */
  fun isFullSyncBetween(who: ClientId, whom: ClientId): Boolean =
    followers[who]?.let { it.whom == whom && it.fullSync } ?: false

  fun unregisterFollower(who: ClientId) {
    followers.remove(who)?.lifetime?.terminate()
  }

  fun dump(): String = followers.values.joinToString("\n") { it.synchronizer.dump() }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.getService(FollowMeManager::class.java)
  }
}
