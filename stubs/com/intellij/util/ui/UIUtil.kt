// Stand-in for the host IDE platform: marks a component as showing or focused for code that asks the component.
package com.intellij.util.ui

import javax.swing.JComponent

object UIUtil {
  const val SHOWING_MARK = "UIUtil.markAsShowing"
  const val FOCUSED_MARK = "UIUtil.markAsFocused"

  @JvmStatic
  fun markAsShowing(component: JComponent, value: Boolean) = component.putClientProperty(SHOWING_MARK, value)

  @JvmStatic
  fun markAsFocused(component: JComponent, value: Boolean) = component.putClientProperty(FOCUSED_MARK, value)
}
