package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel

/** A guest's UI model of the popups its client shows. */
class BackendPopupModelHost {
  val uiModel = UIAutomationInteractionModel()

  companion object {
    /** The current client's. */
    @JvmStatic
    fun getCurrentInstance(): BackendPopupModelHost =
      ClientSessionsManager.getAppSession()!!.getService(BackendPopupModelHost::class.java)
  }
}
