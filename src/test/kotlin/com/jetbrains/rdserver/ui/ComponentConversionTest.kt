/*
 * Tests converting Swing components into Be UI models with toBeModel. A BorderLayout panel with a
 * titled border becomes a vertical grid: a header label above a content grid holding its north,
 * center and south parts. A ShowUsagesTable, converted under a guest id, becomes a
 * BeBehaviorControl around a BeTreeGrid. The grid's lines follow the table model and its selection
 * drives the table's. Its shortcut behaviour runs the action bound on the table, and the tracking
 * lasts only until the conversion lifetime ends.
 */
package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.find.actions.ShowUsagesTable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeHorizontalGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeVerticalGrid
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.table.DefaultTableModel

class ComponentConversionTest {
  private fun BeLabel.textOf() = text.value

  @Test
  fun `a titled border-layout panel converts to a header row over its content`() {
    val panel = JPanel(BorderLayout()).apply {
      border = BorderFactory.createTitledBorder("Options")
      add(JLabel("top"), BorderLayout.NORTH)
      add(JLabel("middle"), BorderLayout.CENTER)
      add(JLabel("bottom"), BorderLayout.SOUTH)
    }
    val model = panel.toBeModel() as BeVerticalGrid
    // The titled border shows up as a margin on the outer grid.
    assertNotNull(model.margin.value)
    val (header, content) = model.rows
    // The header row is a label holding the border's title, marked as a header.
    assertEquals("Options" to true, (header.content as BeLabel).let { it.textOf() to it.isHeader })
    // The content row fills the space left under the header.
    assertEquals(BeSizingType.Fill, content.size)
    val rows = (content.content as BeVerticalGrid).rows
    // North and south fit their content and the center fills, one row each, in top-to-bottom
    // order.
    assertEquals(listOf(BeSizingType.Fit, BeSizingType.Fill, BeSizingType.Fit), rows.map { it.size })
    // The center label is wrapped in a horizontal grid with a single column.
    val middle = (rows[1].content as BeHorizontalGrid).columns.single().content
    assertEquals(listOf("top", "middle", "bottom"),
                 listOf(rows[0].content, middle, rows[2].content).map { (it as BeLabel).textOf() })
  }

  @Test
  fun `a Show Usages table converts to a grid with a line a row, kept live, its actions as behaviours`() {
    // Two rows of four columns, whose names must become the grid's column headers.
    val tableModel = DefaultTableModel(arrayOf(arrayOf<Any>("Foo.kt", "12", "call", "foo()"), arrayOf<Any>("Bar.kt", "3", "read", "x")),
                                       arrayOf("File", "Line", "Kind", "Text"))
    val table = ShowUsagesTable(tableModel)
    var performed = 0
    // An action bound to Enter on the table; the conversion must expose it as the control's one
    // behaviour.
    object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) { performed++ }
    }.registerCustomShortcutSet(CustomShortcutSet(KeyboardShortcut(KeyStroke.getKeyStroke("ENTER"))), table)
    val lifetime = LifetimeDefinition()
    // Converted under a guest's client id, with a lifetime that bounds the live tracking.
    val control = ClientId.withClientId(ClientId("guest-1")) { table.toBeModel(TrackOptions.instance, lifetime) } as BeBehaviorControl
    val grid = control.content as BeTreeGrid
    fun texts() = grid.root.children.map { line -> line.cells.map { (it as BeLabel).textOf() } }
    assertEquals(listOf("File", "Line", "Kind", "Text"), grid.configuration.columns.map { it.header })
    assertEquals(listOf(listOf("Foo.kt", "12", "call", "foo()"), listOf("Bar.kt", "3", "read", "x")), texts())
    // Changes made to the model after conversion must show in the lines: Foo.kt is dropped and
    // Baz.kt is appended.
    tableModel.addRow(arrayOf<Any>("Baz.kt", "7", "write", "y"))
    tableModel.removeRow(0)
    assertEquals(listOf("Bar.kt", "Baz.kt"), texts().map { it[0] })
    // Selecting the second line must select table row 1. Firing the shortcut listener's reaction
    // then runs the Enter action once.
    grid.root.children[1].isSelected.set(true)
    assertEquals(1, table.selectedRow)
    (control.behavior.single() as BeShortcutListener).reaction.fire(Unit)
    assertEquals(1, performed)
    // the watched property (its hidden name is empty at run time) refills the lines; a later row comes once
    repeat(2) { table.firePropertyChange("", it, it + 1) }
    tableModel.addRow(arrayOf<Any>("Qux.kt", "1", "call", "z"))
    assertEquals(listOf("Bar.kt", "Baz.kt", "Qux.kt"), texts().map { it[0] })
    // Once the lifetime ends, new table rows no longer reach the grid, which stays at three lines.
    lifetime.terminate()
    tableModel.addRow(arrayOf<Any>("Quux.kt", "2", "call", "w"))
    assertEquals(3, grid.root.children.size)
  }
}
