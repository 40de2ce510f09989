package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.ui.popup.PopupFactoryImpl
import java.util.Vector
import javax.swing.JList

/** The popup factory of a guest: its chooser popups are shown by the guest's client. */
class BackendPopupFactory : PopupFactoryImpl() {
  override fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> =
    BackendBePopupChooserBuilder(BackendPopupModelHost.getCurrentInstance().uiModel, JList(Vector(list)))
}
