/*
 * Builds tree grid lines from a Swing table's rows by converting each cell's rendered component to
 * a Be model. It also maps a list selection model's mode to a grid selection mode. loadRow has the
 * row-loader shape that RdTableModelListener takes. It feeds a line's selection on the client back
 * into the table.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeSelectionMode
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JTable
import javax.swing.ListSelectionModel

class TreeGridConverterUtil {
  companion object {
    /** The line of [row]: its cells as the table renders them; selected on the client, it selects its row in [parent]. */
    fun loadRow(row: Int, table: JTable, parent: BeTreeGridLine, lifetime: Lifetime, trackOptions: TrackOptions): BeTreeGridLine {
      // Cells are rendered as unselected and unfocused, so a line's look does not depend on the
      // host table's selection state.
      val cells = (0 until table.columnCount).map { column ->
        table.getCellRenderer(row, column)
          .getTableCellRendererComponent(table, table.getValueAt(row, column), false, false, row, column)
          .toBeModel(trackOptions, lifetime)
      }
      return BeTreeGridLine(cells).apply {
        isSelected.set(table.isRowSelected(row))
        isSelected.advise(lifetime) { selected ->
          val current = parent.children.indexOf(this)
          // The row is found from the line's current position under parent, not the captured row,
          // because inserts and deletes shift lines. A line no longer under parent gives -1 and is
          // ignored. Only selecting is passed on; deselecting is not.
          if (selected && current in 0 until table.rowCount) table.setRowSelectionInterval(current, current)
        }
      }
    }

    /**
     * Only SINGLE_SELECTION maps to SINGLE. Single-interval and multiple-interval modes both
     * become MULTIPLE.
     */
    fun ListSelectionModel.toBeSelectionModel(): BeSelectionMode =
      if (selectionMode == ListSelectionModel.SINGLE_SELECTION) BeSelectionMode.SINGLE else BeSelectionMode.MULTIPLE
  }
}
