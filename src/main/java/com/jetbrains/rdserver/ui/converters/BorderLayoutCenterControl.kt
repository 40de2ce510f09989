package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl

/**
 * Supplies an already built control for a row of the grid made from a border layout.
 */
internal class BorderLayoutCenterControl internal constructor(private val control: BeControl) : () -> BeControl {
  override fun invoke(): BeControl = control
}
