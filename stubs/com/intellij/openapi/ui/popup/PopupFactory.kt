// Stand-in for the host IDE platform: the popup factory; a client's own (an application service of its session)
// when one is registered, else the platform's.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ListPopupImpl

abstract class PopupFactory {
  abstract fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T>

  fun createListPopup(step: ListPopupStep<*>): ListPopupImpl = ListPopupImpl(null, step)

  companion object {
    private val platform = PopupFactoryImpl()

    @JvmStatic
    fun getInstance(): PopupFactory =
      ClientSessionsManager.getAppSession()?.let { runCatching { it.getService(PopupFactory::class.java) }.getOrNull() } ?: platform
  }
}
