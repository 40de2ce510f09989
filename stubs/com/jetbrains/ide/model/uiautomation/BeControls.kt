// Stand-in for the host IDE platform: the protocol's UI models a thin client shows (controls, labels, grids,
// behaviours).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class BeCursor { DEFAULT, HAND }

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

abstract class BeControl {
  val cursor = Property<BeCursor?>(null)
  val margin = Property<BeMargin?>(null)

  /** The controls inside this one. */
  open fun childControls(): List<BeControl> = emptyList()

  /** Calls [handler] for each control inside this one, and for those added later while [lifetime] lives. */
  open fun adviseChildControls(lifetime: Lifetime, handler: (BeControl) -> Unit) = childControls().forEach(handler)
}

class BeLabel(val isHeader: Boolean) : BeControl() {
  val text = Property("")
}

enum class BeSizingType { Fit, Fill }

class BeUnitSize(val sizingType: BeSizingType)

class BeGridElement(val size: BeSizingType, val content: BeControl)

class BeVerticalGrid(val rows: List<BeGridElement>) : BeControl() {
  override fun childControls() = rows.map { it.content }
}

class BeHorizontalGrid(val columns: List<BeGridElement>) : BeControl() {
  override fun childControls() = columns.map { it.content }
}

/** A grid of rows of cells; [columns] gives each column's size. */
class BeGrid(val columns: List<String>, val rows: List<List<BeControl>>) : BeControl() {
  override fun childControls() = rows.flatten()
}

abstract class BeActionListener {
  val reaction = Signal<Unit>()
}

class BeActionIdListener(val actionId: String) : BeActionListener()

class BeShortcutListener(val shortcut: String, val isGlobal: Boolean) : BeActionListener()

class BeBehaviorControl(val content: BeControl) : BeControl() {
  val behavior = ArrayList<BeActionListener>()
  override fun childControls() = listOf(content)
}
