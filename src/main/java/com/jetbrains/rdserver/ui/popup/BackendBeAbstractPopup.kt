/*
 * Shows a popup through a guest's UI model: each showing opens a lifetime that owns everything it
 * sets up (the model's entry in the popups map, its subscriptions and the content's anchor), and
 * closing terminates that lifetime and then tells the popup listeners. Visibility is simply
 * whether such a lifetime exists.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import java.util.concurrent.atomic.AtomicInteger

/**
 * A popup the guest's client shows: on show, the Be model of its settings goes into the guest's UI model, placed
 * at the point it is shown at; where the client reports it shown anchors its content there; a result set on the model
 * closes it.
 */
class BackendBeAbstractPopup(
  private val uiModel: UIAutomationInteractionModel?,
  private val settings: BePopupSettings
) : JBPopup {
  /**
   * Null while hidden; otherwise the lifetime of the current showing.
   */
  private var lifetime: LifetimeDefinition? = null

  override val isVisible: Boolean get() = lifetime != null

  fun show() = doShow(null)

  override fun show(point: RelativePoint) = doShow(point)

  private fun doShow(point: RelativePoint?) {
    // A second show while shown does nothing, so a popup never holds two entries in the popups
    // map.
    if (isVisible) return
    val definition = LifetimeDefinition().also { lifetime = it }
    val model = settings.getBeModel(definition)
    if (point != null) {
      val size = settings.content?.preferredSize
      // The point's own context is tried first; if it gives null, the position is taken from the
      // point's component name, or an empty name when it has none.
      model.context.set(BeBackendContextProvider.getPointContext(point, size)
                        ?: BeBackendContextProvider.getPositionFromRelativePoint(point.component.name ?: "", point, size))
    }
    // Any non-null result closes the popup, and only OK counts as an OK close.
    model.result.advise(definition) { if (it != null) close(it == DialogResult.OK) }
    model.screenPosition.advise(definition) { position ->
      val content = settings.content
      if (position == null || content == null) return@advise
      // Each reported position re-anchors the content and adds a termination step that clears the
      // anchor again.
      val host = BackendClientComponentHost.getInstance().apply { setAnchorScreenPosition(content, position) }
      definition.onTermination { host.setAnchorScreenPosition(content, null) }
    }
    settings.popupListeners.forEach { it?.beforeShown(LightweightWindowEvent(this)) }
    // The counter is shared by every popup, so two popups never use the same key in the popups
    // map.
    val id = nextId.incrementAndGet()
    uiModel?.popups?.set(id, model)
    definition.onTermination { uiModel?.popups?.remove(id) }
  }

  private fun close(isOk: Boolean) {
    // The field is cleared before terminating, so a close reached again during termination finds
    // null and returns, and listeners hear onClosed once.
    val definition = lifetime ?: return
    lifetime = null
    definition.terminate()
    settings.popupListeners.forEach { it?.onClosed(LightweightWindowEvent(this, isOk)) }
  }

  override fun cancel() = close(false)

  private companion object {
    val nextId = AtomicInteger()
  }
}
