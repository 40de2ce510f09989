package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.header

import javax.swing.border.Border
import javax.swing.border.TitledBorder

/**
 * Puts a header with the titled border's title above the inner control,
 * which fills the remaining space.
 */
internal class BorderTitleRows internal constructor(private val border: Border, private val resultControl: BeControl) : (VerticalGridBuilder) -> Unit {
  override fun invoke(verticalGrid: VerticalGridBuilder) {
    verticalGrid.row {
      header((border as TitledBorder).title)
    }
    verticalGrid.row(BeSizingType.Fill) {
      resultControl
    }
  }
}
