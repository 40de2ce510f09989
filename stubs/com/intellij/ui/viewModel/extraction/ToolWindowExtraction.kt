// Stand-in for the host IDE platform: how a tool window is extracted to a client (its mode), the extension that
// names the mode of a tool window id, the provider asked for a client's mode, view-model extractors, and the
// factories of view-model tool windows.
package com.intellij.ui.viewModel.extraction

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode { DISABLE, PER_CLIENT, MIRROR, PROJECTOR_STEALING, FALLBACK }

open class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  open fun extract(toolWindowId: String): Boolean = toolWindowId == id

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("com.intellij.toolWindowExtractor")
  }
}

interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode
  fun isApplicable(toolWindowId: String, clientId: ClientId): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}

/** Names the mode a tool window is shown to a client in; the first registered one is asked. */
interface ToolWindowModeProvider {
  fun getBackendToolWindowMode(id: String?, clientId: ClientId): ToolWindowExtractorMode

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowModeProvider>("com.intellij.toolWindowModeProvider")
  }
}

interface ViewModelToolWindowFactory : ToolWindowFactory
