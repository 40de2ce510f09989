// The start: plays the host's part. Starts the stand-in application, loads the plugin from its descriptor,
// opens the project folder given on the command line and prints what the plugin registered; a direct-only unattended
// host prints its direct link and a guest's client joins through it. Then it hosts the project on a relay on this
// machine; two guests' clients join through the relay (their sessions and session services are printed) and one leaves.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rdserver.binding.RelayService
import com.jetbrains.rdserver.binding.TurnServerSettings
import com.jetbrains.rdserver.unattendedHost.isControllerClientId
import com.jetbrains.rdserver.unattendedHost.remoteDevDirectLink
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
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

  project.remoteDevDirectLink()?.let { link ->
    println("Direct link $link")
    val guest = GuestClient.direct(link, "guest-0", "Dan", mapOf("flags" to "1"))
    waitFor { ClientSessionsManager.getProjectSession(project, ClientId(guest.clientId)) }
    application.invokeAndWait { }
    println("Guest joined directly: client id ${guest.clientId}, controller ${ClientId(guest.clientId).isControllerClientId()}")
  }

  TurnServerSettings.getInstance(project).url = "turn:127.0.0.1:3478"
  val relay = project.service<RelayService>().startServer().toCompletableFuture().get(10, TimeUnit.SECONDS)
  println("Hosting on relay $relay")

  val guests = listOf(GuestClient(relay, "guest-1", "Ann"), GuestClient(relay, "guest-2", "Bob"))
  for (guest in guests) {
    val session = waitFor { ClientSessionsManager.getProjectSession(project, ClientId(guest.clientId)) }
    application.invokeAndWait { } // the dispatch thread has finished the join
    println("Guest joined: client id ${guest.clientId}, $session")
    for (service in ApplicationManager.serviceDescriptors.filter { it.level == ServiceLevel.PROJECT_CLIENT }) {
      println("  session service: ${session.getServiceIfCreated(Class.forName(service.key))}")
    }
  }
  println("Users: ${UserManager.getInstance(project).users.map { it.id }}")
  guests[0].send(ConnectionState.CLOSED)
  waitFor { true.takeIf { UserManager.getInstance(project).users.none { it.id == guests[0].clientId } } } // goes after its session
  println("Guest ${guests[0].clientId} left: users ${UserManager.getInstance(project).users.map { it.id }}")

  application.invokeAndWait { ProjectManager.getInstance().closeProject(project) }
  exitProcess(0)
}
