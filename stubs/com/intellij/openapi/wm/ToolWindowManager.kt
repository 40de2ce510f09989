// Stand-in for the host IDE platform: the project's tool windows. One a guest opens is shown to it in the mode the
// registered mode provider names for it; the local user's are shown as they are.
package com.intellij.openapi.wm

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowModeProvider

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  /** The current client opens tool window [id]: the mode it is shown to a guest in; null for the local user. */
  fun activateToolWindow(id: String): ToolWindowExtractorMode? =
    if (ClientId.isCurrentlyUnderLocalId) null
    else ToolWindowModeProvider.EP_NAME.extensionList.firstOrNull()?.getBackendToolWindowMode(id, ClientId.current)
         ?: ToolWindowExtractorMode.FALLBACK

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
