// Stand-in for the host IDE platform: the protocol's tree grid (lines of cells, nested lines) and its settings.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

/**
 * Tree-grid models: a grid holds one root line, and each line holds its cells and nested child
 * lines. The configuration sets the columns, selection, speed search and scrolling.
 */
class BeColumnDefinition(val header: String, val size: BeUnitSize)

enum class ChildOffsetSize { DEFAULT }

enum class BeSelectionMode { SINGLE, MULTIPLE }

enum class BeSpeedSearch { DISABLED, ENABLED_HIGHLIGHT, ENABLED_FILTER_AUTO }

enum class BeScrollSettings { NONE, AUTOSCROLL_TO_SELECTION }

class BeTreeConfiguration(
  val columns: List<BeColumnDefinition>,
  val selectionMode: BeSelectionMode,
  val isHeaderVisible: Boolean,
  val childOffset: ChildOffsetSize,
  val isFlat: Boolean,
  val isEditable: Boolean,
  val rowHeight: Int = 0
) {
  val speedSearch = Property(BeSpeedSearch.DISABLED)
  val infiniteCycleScroll = Property(false)
  val autoScroll = Property(BeScrollSettings.NONE)
  val selectOnMouseOver = Property(false)
}

class BeTreeGridLine(val cells: List<BeControl>) : BeControl() {
  val isSelected = Property(false)
  val children = ViewableList<BeTreeGridLine>()

  override fun childControls() = cells + children

  override fun adviseChildControls(lifetime: Lifetime, handler: (BeControl) -> Unit) {
    cells.forEach(handler)
    children.adviseAdded(lifetime, handler)
  }
}

class BeTreeGrid(val root: BeTreeGridLine, val configuration: BeTreeConfiguration) : BeControl() {
  val mouseClicked = Signal<Unit>()
  override fun childControls() = listOf(root)
}
