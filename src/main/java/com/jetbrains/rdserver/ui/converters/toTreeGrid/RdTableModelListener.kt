/*
 * Mirrors a Swing table model into a tree grid's root lines: each model event either reloads every
 * line or inserts, deletes or replaces the lines of its row range, each new line built by loadRow;
 * on termination the listener is removed from the model the table held at construction, even if
 * the table's model changed since.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JTable
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

/** Keeps the lines of [grid] as the rows of [table]'s model while [lifetime] lives; [loadRow] makes a row's line. */
class RdTableModelListener(
  private val grid: BeTreeGrid,
  private val table: JTable,
  lifetime: Lifetime,
  private val loadRow: (Int) -> BeTreeGridLine
) : TableModelListener {
  init {
    val model = table.model
    lifetime.onTermination { model.removeTableModelListener(this) }
  }

  override fun tableChanged(e: TableModelEvent) {
    val lines = grid.root.children
    when {
      // A header-row event or a last row of Int.MAX_VALUE means the whole table may have changed,
      // so every line is rebuilt from the table's current row count.
      e.firstRow == TableModelEvent.HEADER_ROW || e.lastRow == Int.MAX_VALUE -> {
        lines.clear()
        for (row in 0 until table.rowCount) lines.add(loadRow(row))
      }
      e.type == TableModelEvent.INSERT -> for (row in e.firstRow..e.lastRow) lines.add(row, loadRow(row))
      // Rows go from last to first so earlier removals do not shift later ones: deleting rows 2..4
      // of 6 lines removes 4, 3, then 2. Out-of-range rows are skipped.
      e.type == TableModelEvent.DELETE -> for (row in e.lastRow downTo e.firstRow) if (row in lines.indices) lines.removeAt(row)
      else -> for (row in e.firstRow..e.lastRow) if (row in lines.indices) lines[row] = loadRow(row)
    }
  }
}
