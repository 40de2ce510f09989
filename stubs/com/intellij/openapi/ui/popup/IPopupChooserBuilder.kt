// Stand-in for the host IDE platform: the builder of a chooser popup.
package com.intellij.openapi.ui.popup

import com.intellij.util.Consumer

interface IPopupChooserBuilder<T> {
  fun setTitle(title: String): IPopupChooserBuilder<T>
  fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T>
  fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T>
  fun createPopup(): JBPopup
}
