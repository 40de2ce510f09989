// Stand-in for the host IDE platform: UI helpers.
package com.intellij.util.ui

import javax.swing.JComponent

object UIUtil {
  /** Marks [component] as showing (or not) even though it is in no window. */
  @JvmStatic
  fun markAsShowing(component: JComponent, value: Boolean) {
    component.putClientProperty("UIUtil.markAsShowing", if (value) true else null)
  }
}
