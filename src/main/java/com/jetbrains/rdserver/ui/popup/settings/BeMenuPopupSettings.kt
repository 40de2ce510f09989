/*
 * Turns a list popup step into a single-column, single-selection tree grid whose lines are the
 * step's texts. A click accepts the selected line's value. getBeModel builds a fresh grid on each
 * call and ties the click handler to the given lifetime. The step's onChosen decides what choosing
 * does.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeSelectionMode
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.ui.converters.toBeLabel

/** A list popup as a menu: a line for each value of its step; a click on a line chooses its value and accepts. */
class BeMenuPopupSettings(
  popup: ListPopupImpl,
  step: ListPopupStep<*>,
  private val childPopupBehavior: BeChildPopupBehavior
) : BePopupSettings() {
  /**
   * The cast to Any? lets the step's own values be passed back to onChosen. It is unchecked, but
   * the values always come from this same step.
   */
  @Suppress("UNCHECKED_CAST")
  private val step = step as ListPopupStep<Any?>

  init {
    // Title and content are taken once, at construction. The backend popup reads content's
    // preferred size when it is shown at a point.
    title = step.title
    content = popup.content
  }

  override fun getBeModel(lifetime: Lifetime): BeAbstractPopup {
    val values = step.values
    val root = BeTreeGridLine(emptyList())
    values.forEach { root.children.add(BeTreeGridLine(listOf(step.getTextFor(it).toBeLabel()))) }
    val column = BeColumnDefinition("", BeUnitSize(BeSizingType.Fill))
    // A single fill-width column with no header text. The selection mode is SINGLE, which the
    // click handler relies on when it takes the first selected line.
    val grid = BeTreeGrid(root, BeTreeConfiguration(listOf(column), BeSelectionMode.SINGLE, false, ChildOffsetSize.DEFAULT, true, false))
    val model = BeAbstractPopup(grid, title)
    grid.mouseClicked.advise(lifetime) {
      // A click event carries no line. The chosen line is the first one whose isSelected is true,
      // and a click with no line selected does nothing.
      val index = root.children.indexOfFirst { it.isSelected.value }
      if (index < 0) return@advise
      // values is the list captured when the grid was built, so it matches the lines. true is
      // passed as the final-choice flag.
      step.onChosen(values[index], true)
      // Setting the result to OK is what makes the backend popup close as accepted, through its
      // advice on result.
      model.accept.fire()
      model.result.set(DialogResult.OK)
    }
    return model
  }
}
