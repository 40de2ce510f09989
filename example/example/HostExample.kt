// The start: plays the host's part. Starts the stand-in application, loads the plugin from its descriptor,
// opens the project folder given on the command line and prints what the plugin registered.
package example

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Paths
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val folder = Paths.get(args.firstOrNull() ?: ".")
  val application = ApplicationManager.getApplication()
  val plugin = PluginDescriptorLoader.loadFromClassPath()
  println("Loaded plugin ${plugin.pluginId} (${plugin.name})")
  for (service in ApplicationManager.serviceDescriptors) {
    println("  service ${service.level}: ${service.implementation}" + (service.client?.let { " (client=$it)" } ?: ""))
  }
  val project = ProjectManager.getInstance().loadAndOpenProject(folder)
  println("Opened $project at ${project.basePath}")
  application.invokeAndWait { ProjectManager.getInstance().closeProject(project) }
  exitProcess(0)
}
