/*
 * Sets up the host side for tests: it loads the plugin from the class path and opens a project in
 * a new temporary folder. It can then write files into that folder and register guest project
 * sessions. Tests use it in use { }, so close runs on the EDT and closes the project. onEdt runs
 * code on the event thread and returns its result or rethrows its exception.
 */
package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.GuestProjectSession
import java.nio.file.Files

/** The host's part in a test: the plugin loaded from its descriptor, a project opened on a new folder, guests joined. */
class GuestFixture : AutoCloseable {
  val folder = Files.createTempDirectory("guest-fixture")
  val project: Project

  init {
    // Plugin loading comes first; the project is opened on the new folder only afterwards.
    PluginDescriptorLoader.loadFromClassPath()
    project = ProjectManager.getInstance().loadAndOpenProject(folder)
  }

  /**
   * Writes the text, then looks the path up through the local file system to return a VirtualFile.
   * The !! fails the test if the lookup finds nothing.
   */
  fun file(name: String, text: String) = Files.writeString(folder.resolve(name), text).let {
    com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(it)!!
  }

  fun guest(id: String = "guest-1", solution: Solution = Solution()): GuestProjectSession {
    val clientId = ClientId(id)
    // Each guest gets its own session, with a fresh lifetime that the fixture never terminates.
    // Registering makes it the project session for that client id.
    val session = GuestProjectSession(clientId, project, ClientAppSessionImpl(clientId), solution, LifetimeDefinition())
    ClientSessionsManager.register(session)
    return session
  }

  fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    // The result or exception is captured inside invokeAndWait and rethrown by getOrThrow, so a
    // failure on the EDT reaches the test thread.
    application.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  /**
   * Closing the project also runs on the EDT, through onEdt.
   */
  override fun close() = onEdt { ProjectManager.getInstance().closeProject(project) }
}
