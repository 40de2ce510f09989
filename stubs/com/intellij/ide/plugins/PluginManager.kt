// Stand-in for the host IDE platform: the loaded plugins, found by one of their classes.
package com.intellij.ide.plugins

object PluginManager {
  /** The loaded plugin whose classes include [cl]: the stand-in loads one plugin, from this class path. */
  @JvmStatic
  fun getPluginByClass(cl: Class<*>): IdeaPluginDescriptor? = PluginDescriptorLoader.loadedPlugins.firstOrNull()
}

object PluginManagerCore {
  /** The stand-in runs the plugin from its compiled sources, never from a packed distribution. */
  @JvmStatic
  fun isRunningFromSources(): Boolean = true
}
