package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry

/** Decides whether a message box shown for a guest may be answered with its default option, no one asked. */
@Service
class BackendFeelLuckyUiHelper {
  fun mayUseDefaultValueInMessageBox(title: String?): Boolean = Registry.`is`(FEEL_LUCKY_KEY)

  companion object {
    const val FEEL_LUCKY_KEY = "rdserver.feelLucky.messageBoxes"

    @JvmStatic
    fun getInstance(): BackendFeelLuckyUiHelper = service()
  }
}
