package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Container
import java.awt.GridBagLayout

/** A container laid out by a grid bag as a grid: rows and columns from its components' constraints. */
internal class GridBagLayoutConverter(private val container: Container, private val layout: GridBagLayout) {
  private val constraints = container.components.associateWith { layout.getConstraints(it) }

  /** The largest horizontal weight of the components in [column]. */
  fun getColumnWeight(column: Int): Double =
    constraints.values.filter { it.gridx == column }.maxOfOrNull { it.weightx } ?: 0.0

  fun convert(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val columnCount = constraints.values.maxOfOrNull { maxOf(it.gridx, 0) + maxOf(it.gridwidth, 1) } ?: 0
    val columns = (0 until columnCount).map { ColumnWeightText(this)(it).toString() }
    val rows = container.components.groupBy { constraints.getValue(it).gridy }.toSortedMap().values.map { row ->
      row.sortedBy { constraints.getValue(it).gridx }.map { it.toBeModel(trackOptions, lifetime) }
    }
    return BeGrid(columns, rows)
  }
}
