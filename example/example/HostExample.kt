// The start: plays the host's part. Starts the stand-in application, loads the plugin from its descriptor,
// opens the project folder given on the command line and prints what the plugin registered; then one guest joins
// with a certificate pair made here, and its session and session services are printed.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketStreamTransport
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.access.AccessHelper
import com.jetbrains.rdserver.access.ClientCertificateInfo
import com.jetbrains.rdserver.access.ClientSession
import com.jetbrains.rdserver.access.ConnectionStateTask
import java.nio.file.Paths
import kotlin.system.exitProcess

/** The guest's end of the connection, as the example plays it. */
class ExampleWire(override val id: String) : ICodeWithMeWire {
  override val streamTransport = SocketStreamTransport(null)
  var wireClientId: ClientId? = null

  override fun setClientId(clientId: ClientId) {
    wireClientId = clientId
  }
}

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

  val connection = ClientSession(AccessHelper.getInstance(project), LifetimeDefinition(), ExampleWire("example-wire"))
  connection.clientRef.element = ClientCertificateInfo(ClientCertificates.make("guest-1", "Example Guest", serialNumber = "EX-1"))
  application.invokeAndWait(ConnectionStateTask(connection, ConnectionState.CONNECTED))
  val clientId = connection.clientRef.element.clientId
  val session = ClientSessionsManager.getProjectSession(project, clientId) ?: error("The guest did not join")
  println("Guest joined: client id $clientId, $session")
  for (service in ApplicationManager.serviceDescriptors.filter { it.level == ServiceLevel.PROJECT_CLIENT }) {
    println("  session service: ${session.getServiceIfCreated(Class.forName(service.key))}")
  }
  application.invokeAndWait(ConnectionStateTask(connection, ConnectionState.CLOSED))
  println("Guest left: session ${if (ClientSessionsManager.getProjectSession(project, clientId) == null) "ended" else "still open"}")

  application.invokeAndWait { ProjectManager.getInstance().closeProject(project) }
  exitProcess(0)
}
