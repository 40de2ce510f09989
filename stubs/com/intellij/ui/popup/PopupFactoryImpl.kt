// Stand-in for the host IDE platform: the platform's popup factory and its action-group popup.
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.ui.popup.PopupFactory
import com.intellij.ui.popup.list.ListPopupImpl
import java.util.Vector
import javax.swing.JList

open class PopupFactoryImpl : PopupFactory() {
  override fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> = PopupChooserBuilder(JList(Vector(list)))

  open class ActionGroupPopup(step: ListPopupStep<*>) : ListPopupImpl(null, step)
}
