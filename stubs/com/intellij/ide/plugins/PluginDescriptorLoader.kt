// Stand-in for the host IDE platform: loads a plugin from its descriptor (META-INF/plugin.xml) and registers
// its services, extensions and listeners, as the IDE does.
package com.intellij.ide.plugins

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceDescriptor
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.extensions.ExtensionsArea
import org.w3c.dom.Element
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory

class IdeaPluginDescriptor(val pluginId: String, val name: String, val pluginPath: Path)

object PluginDescriptorLoader {
  val loadedPlugins = java.util.concurrent.CopyOnWriteArrayList<IdeaPluginDescriptor>()

  /** Listener class name by topic class name, added to each project opened later. */
  val projectListeners = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

  /** Loads the descriptor found on the class path once; later calls hand back the loaded plugin. */
  @Synchronized
  fun loadFromClassPath(): IdeaPluginDescriptor {
    // In this stub only the first loaded descriptor is ever handed back, so there is one plugin
    // per process, unlike the IDE, which loads every plugin it finds.
    loadedPlugins.firstOrNull()?.let { return it }
    val url = PluginDescriptorLoader::class.java.classLoader.getResource("META-INF/plugin.xml")
              ?: error("META-INF/plugin.xml is not on the class path")
    return load(url)
  }

  private fun load(url: URL): IdeaPluginDescriptor {
    // Only extensions, applicationListeners, projectListeners, id and name are read here, while
    // the IDE also handles elements such as depends and actions.
    val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    val app = ApplicationManager.getApplication()
    for (extensions in root.children("extensions")) {
      val ns = extensions.getAttribute("defaultExtensionNs")
      for (element in extensions.children()) {
        val level = when (element.tagName.takeIf { ns == "com.intellij" }) {
          "applicationService" -> if (element.hasAttribute("client")) ServiceLevel.APP_CLIENT else ServiceLevel.APP
          "projectService" -> if (element.hasAttribute("client")) ServiceLevel.PROJECT_CLIENT else ServiceLevel.PROJECT
          else -> null
        }
        if (level != null) {
          val implementation = element.getAttribute("serviceImplementation")
          val key = element.getAttribute("serviceInterface").ifEmpty { implementation }
          ApplicationManager.serviceDescriptors.add(ServiceDescriptor(level, key, implementation, element.getAttribute("client").ifEmpty { null }, element.getAttribute("preload") == "true"))
          continue
        }
        val implementation = element.getAttribute("implementation").ifEmpty { element.getAttribute("instance") }
        // An extension is registered under its namespace and tag with just its implementation
        // class, while the IDE also reads attributes such as order and id.
        if (implementation.isNotEmpty()) ExtensionsArea.register("$ns.${element.tagName}") { ExtensionsArea.instantiate(implementation) }
      }
    }
    for (listeners in root.children("applicationListeners")) {
      for (listener in listeners.children("listener")) {
        val className = listener.getAttribute("class")
        app.messageBus.declareListener(listener.getAttribute("topic")) { ExtensionsArea.instantiate(className) }
      }
    }
    for (listeners in root.children("projectListeners")) {
      for (listener in listeners.children("listener")) projectListeners.add(listener.getAttribute("topic") to listener.getAttribute("class"))
    }
    val path = runCatching { Paths.get(url.toURI()).parent.parent }.getOrElse { Paths.get(".") }
    return IdeaPluginDescriptor(root.children("id").first().textContent.trim(), root.children("name").first().textContent.trim(), path)
      .also { loadedPlugins.add(it) }
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
