// Stand-in for the host IDE platform: the protocol's popup models and where a popup is placed.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class DialogResult { OK, CANCEL }

enum class BeComponentPosition { UNDEFINED, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

abstract class BePopupContext

class BeMousePositionPopupContext : BePopupContext()

class BeScreenPointPopupContext(val x: Int, val y: Int) : BePopupContext()

class BePopupPoint(val ownerId: String, val ownerSide: BeComponentPosition, val popupSide: BeComponentPosition) : BePopupContext()

class BeAbstractPopup(val content: BeControl, val title: String?) {
  val context = Property<BePopupContext?>(null)
  val accept = Signal<Unit>()
  val result = Property<DialogResult?>(null)

  /** Where the client shows the popup: its top-left corner on the client's screen, once shown. */
  val screenPosition = Property<java.awt.Point?>(null)
}
