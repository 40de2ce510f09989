// Stand-in for the host IDE platform: projects, opened from a folder.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface Project : ComponentManager, UserDataHolder {
  val name: String
  val basePath: String?

  /** The service of each client session of this project; the local one too when [includeLocal]. */
  fun <T> getServices(serviceClass: Class<T>, includeLocal: Boolean): List<T>
}

class ProjectImpl(val path: Path) : ComponentManagerImpl(ServiceLevel.PROJECT), Project {
  override val name: String = path.fileName?.toString() ?: path.toString()
  override val basePath: String = path.toString()

  init {
    for ((topic, listener) in com.intellij.ide.plugins.PluginDescriptorLoader.projectListeners) {
      messageBus.declareListener(topic) { instantiate(Class.forName(listener)) }
    }
  }

  /** A service declared per client session is the one of the current client's session. */
  override fun <T> getService(serviceClass: Class<T>): T {
    val perClient = ApplicationManager.serviceDescriptors.any { it.level == ServiceLevel.PROJECT_CLIENT && it.key == serviceClass.name }
    val session = if (perClient) ClientSessionsManager.getProjectSession(this) else null
    return session?.getService(serviceClass) ?: super.getService(serviceClass)
  }

  override fun <T> getServices(serviceClass: Class<T>, includeLocal: Boolean): List<T> =
    ClientSessionsManager.getProjectSessions(this, includeLocal).mapNotNull { it.getServiceIfCreated(serviceClass) ?: runCatching { it.getService(serviceClass) }.getOrNull() }

  override fun dispose() {
    ClientSessionsManager.getProjectSessions(this, true).forEach { ClientSessionsManager.unregister(it) }
    super.dispose()
  }

  override fun toString() = "Project '$name'"
}

class ProjectManager {
  val openProjects = CopyOnWriteArrayList<Project>()

  /** Opens the project in [path]: the local user's session and the project's preloaded services come with it. */
  fun loadAndOpenProject(path: Path): Project {
    val project = ProjectImpl(path.toAbsolutePath().normalize())
    openProjects.add(project)
    ClientSessionsManager.registerLocal(project)
    project.preloadServices()
    return project
  }

  fun closeProject(project: Project) {
    openProjects.remove(project)
    Disposer.dispose(project)
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
