package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.binding.RelayService
import com.jetbrains.rdserver.binding.TurnServerSettings
import com.jetbrains.rdserver.core.GuestProjectSession
import example.GuestClient
import example.waitFor
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The host's part in a test: the plugin loaded from its descriptor, a project opened on a new folder and hosted on a
 *  relay on this machine, guests joined through it by their clients. */
class GuestFixture : AutoCloseable {
  companion object {
    /** The registry key the host's user answers a guest's access request with. */
    const val ANSWER = "codeWithMe.access.answer"
  }

  val folder = Files.createTempDirectory("guest-fixture")
  val project: Project
  private val clients = HashMap<ClientId, GuestClient>()

  init {
    PluginDescriptorLoader.loadFromClassPath()
    project = ProjectManager.getInstance().loadAndOpenProject(folder)
  }

  /** The address guests join at. */
  val relay by lazy {
    TurnServerSettings.getInstance(project).url = "turn:127.0.0.1:3478"
    project.service<RelayService>().startServer().toCompletableFuture().get(10, TimeUnit.SECONDS)
  }

  fun file(name: String, text: String) = Files.writeString(folder.resolve(name), text).let {
    com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(it)!!
  }

  /** The guest's client joins, with [settings] on its hello, through the relay or the host's direct [link], and the
   *  host's user gives [answer]; the session the host gave it once the join is done. */
  fun guest(id: String = "guest-1", settings: Map<String, String> = emptyMap(), answer: String = "ACCEPTED", link: String? = null): GuestProjectSession {
    Registry.setValue(ANSWER, answer)
    clients[ClientId(id)] = if (link == null) GuestClient(relay, id, settings = settings) else GuestClient.direct(link, id, settings = settings)
    return waitFor { onEdt { ClientSessionsManager.getProjectSession(project, ClientId(id)) as GuestProjectSession? } }.also { onEdt { } }
  }

  /** The guest's client ends its connection in [state]; its session has ended. */
  fun leave(guest: GuestProjectSession, state: ConnectionState = ConnectionState.CLOSED) {
    clients.remove(guest.clientId)!!.use { it.send(state) }
    waitFor { guest.lifetime.isNotAlive.takeIf { it } }
  }

  fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    application.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  override fun close() {
    Registry.setValue(ANSWER, null)
    onEdt { ProjectManager.getInstance().closeProject(project) }
    clients.values.forEach { it.close() }
  }
}
