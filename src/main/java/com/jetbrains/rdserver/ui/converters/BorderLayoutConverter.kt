package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.awt.Container
import javax.swing.JComponent
import javax.swing.border.TitledBorder

/**
 * A container laid out by a border layout as a vertical grid: north, then west / center / east side by side, then
 * south; a titled border puts a header with its title above it.
 */
internal object BorderLayoutConverter {
  fun convert(container: Container, layout: BorderLayout, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    fun part(constraint: String) = layout.getLayoutComponent(container, constraint)?.toBeModel(trackOptions, lifetime)

    val north = part(BorderLayout.NORTH)
    val west = part(BorderLayout.WEST)
    val center = part(BorderLayout.CENTER)
    val east = part(BorderLayout.EAST)
    val south = part(BorderLayout.SOUTH)
    val grid = verticalGrid {
      north?.let { row(BeSizingType.Fit, BorderLayoutNorthControl(it)) }
      if (west != null || center != null || east != null) {
        row(BeSizingType.Fill) {
          horizontalGrid {
            west?.let { column(BeSizingType.Fit, BorderLayoutWestControl(it)) }
            center?.let { column(BeSizingType.Fill, BorderLayoutCenterControl(it)) }
            east?.let { column(BeSizingType.Fit, BorderLayoutEastControl(it)) }
          }
        }
      }
      south?.let { row(BeSizingType.Fit, BorderLayoutSouthControl(it)) }
    }
    val border = (container as? JComponent)?.border
    return if (border is TitledBorder) verticalGrid(BorderTitleRows(border, grid)) else grid
  }
}
