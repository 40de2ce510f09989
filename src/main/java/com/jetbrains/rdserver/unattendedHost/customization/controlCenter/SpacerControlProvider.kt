/*
 * Supplies a BeControl by calling spacer() anew on each invocation, fitting any () -> BeControl
 * slot.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.spacer

internal object SpacerControlProvider : () -> BeControl {
  override fun invoke(): BeControl = spacer()
}
