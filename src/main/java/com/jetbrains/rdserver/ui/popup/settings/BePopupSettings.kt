/*
 * Collects the options a popup builder sets for a guest popup and turns the content into a Be
 * popup model. Most fields are only stored here and are read elsewhere. getBeModel records the
 * lifetime first and then asks getBeContent for the converted content. A subclass overriding
 * either method must keep that order.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JPanel

/** What a popup for a guest is made of; its Be model is the converted content under the title. */
open class BePopupSettings {
  var requestFocus = false
  var closeOnEnter = false
  var content: JComponent? = null
  var title: String? = null
  var footer: JComponent? = null
  var pinCallback: Processor<in JBPopup>? = null
  var resizable = false
  var movable = false
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation = false
  var rightToolbarComponent: ActiveComponent? = null
  var modal = false
  var minimumSize: Dimension? = null
  var cancelKeyEnabled = true
  var cancelCallback: Computable<Boolean>? = null
  var cancelOnClickOutside = true
  var leftToolbarComponent: Component? = null
  /**
   * Told beforeShown and onClosed by the backend popup. Null entries are allowed and skipped at
   * both calls.
   */
  val popupListeners: MutableList<JBPopupListener?> = ArrayList()
  var font: Font? = null
  var adText: String? = null
  var cancelOnWindowDeactivation = true

  /**
   * Stays Eternal until getBeModel is first called, so calling getBeContent on its own converts
   * under a lifetime that never ends.
   */
  private var modelLifetime: Lifetime = Lifetime.Eternal

  /**
   * With no content, an empty panel is converted, so the popup always has a body. The shared
   * default track options carry no client id.
   */
  open fun getBeContent(): BeControl = (content ?: JPanel()).toBeModel(TrackOptions.instance, modelLifetime)

  open fun getBeModel(lifetime: Lifetime): BeAbstractPopup {
    // Set before getBeContent runs because getBeContent reads it. Each call also replaces the
    // lifetime used by later direct calls.
    modelLifetime = lifetime
    return BeAbstractPopup(getBeContent(), title)
  }
}
