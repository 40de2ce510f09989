// Stand-in for the host IDE platform: a tool window declared by a plugin, with its factory.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

class ToolWindowEP(val id: String, private val factory: ToolWindowFactory) {
  fun getToolWindowFactory(): ToolWindowFactory = factory

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}
