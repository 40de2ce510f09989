// Stand-in for the host IDE platform: a popup with its content and title caption. Before it shows, it asks the
// UI interceptors; headless, showing only marks it visible and tells its listeners.
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

open class AbstractPopup(val content: JComponent, val title: JComponent?) : JBPopup {
  private val listeners = CopyOnWriteArrayList<JBPopupListener>()

  override var isVisible = false
    protected set

  fun addListener(listener: JBPopupListener) {
    listeners.add(listener)
  }

  fun notifyListeners() {
    listeners.forEach { it.beforeShown(LightweightWindowEvent(this)) }
  }

  override fun show(point: RelativePoint) = doShow(point)

  fun showInFocusCenter() = doShow(null)

  private fun doShow(point: RelativePoint?) {
    if (UiInterceptors.tryIntercept(this, point)) return
    notifyListeners()
    isVisible = true
  }

  override fun cancel() {
    if (!isVisible) return
    isVisible = false
    listeners.forEach { it.onClosed(LightweightWindowEvent(this)) }
  }
}
