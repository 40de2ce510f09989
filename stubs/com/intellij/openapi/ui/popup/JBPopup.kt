// Stand-in for the host IDE platform: a popup and its listeners.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.ui.awt.RelativePoint

interface JBPopup : Disposable {
  val isVisible: Boolean
  fun show(point: RelativePoint)
  fun cancel()
  override fun dispose() = cancel()
}

class LightweightWindowEvent @JvmOverloads constructor(val asPopup: JBPopup, val isOk: Boolean = false)

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}
