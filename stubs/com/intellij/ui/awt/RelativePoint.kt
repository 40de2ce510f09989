// Stand-in for the host IDE platform: a point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
  private val point = Point(originalPoint)

  val component: Component get() = originalComponent

  /** The live point, in the component's coordinates. */
  fun getPoint(): Point = point

  val screenPoint: Point
    get() = Point(point).also { if (originalComponent.isShowing) SwingUtilities.convertPointToScreen(it, originalComponent) }
}
