/*
 * Turns a Swing usages table into a remote tree-grid control and keeps the two in step. Column
 * layout is picked by checking the first cell's text. Rows are loaded into a root line under a
 * nested lifetime, and that lifetime is replaced whenever a watched property changes. Actions
 * attached to the table become client-side behaviors that call back into the action. The companion
 * object unpacks the property name and bundle key from encoded tables, then caches each result.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid.custom

import com.intellij.find.actions.ShowUsagesTable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.project.Project
import com.intellij.usageView.UsageViewBundle
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeActionIdListener
import com.jetbrains.ide.model.uiautomation.BeActionListener
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toTreeGrid.RdTableModelListener
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil.Companion.toBeSelectionModel
import java.beans.PropertyChangeListener
import java.util.Collections
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.event.ListSelectionListener

class ShowUsagesTableConverter : RdConverter<ShowUsagesTable> {

  /**
   * Builds the configuration and rows first, then wires actions and listeners, marks the component
   * as showing and returns the wrapping control.
   */
  override fun convert(component: ShowUsagesTable, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {

    // A matching first cell gives four unnamed columns: indices 0 to 2 fit their content and index
    // 3 fills what is left. Otherwise each Swing column becomes a Fill column titled with its
    // header's text.
    val columns = if (component.isShowUsagesTable()) {
      List(4) { index ->
        if (index != 3) BeColumnDefinition("", BeUnitSize(BeSizingType.Fit)) else BeColumnDefinition("", BeUnitSize(BeSizingType.Fill))
      }
    }
    else {
      Collections.list(component.columnModel.columns)
        .map { column -> BeColumnDefinition(column.headerValue.toString(), BeUnitSize(BeSizingType.Fill)) }.toMutableList()
    }

    // The Swing selection model is mirrored through toBeSelectionModel, rows are 30 high, and
    // cyclic scrolling is switched on after construction.
    val configuration = BeTreeConfiguration(columns, component.selectionModel.toBeSelectionModel(), true, ChildOffsetSize.DEFAULT, true, false,
                                            rowHeight = 30).apply {
      infiniteCycleScroll.set(true)
    }
    // The root line has no cells of its own, and its children are the table rows in model order.
    val root = BeTreeGridLine(emptyList())
    val table = BeTreeGrid(root, configuration)
    // the content's lines and model listener live until the next refill
    var contentLifetime = lifetime.createNested()
    fillContent(component, root, contentLifetime, table, trackOptions)

    val control = BeBehaviorControl(table)
    val actionManager = ActionManager.getInstance()
    // An action with a registered id is bound by id. One without an id but with shortcuts is bound
    // by its shortcut text. Any other action is skipped. Each reaction lasts for the whole outer
    // lifetime, not just the content lifetime.
    ActionUtil.getActions(component).forEach { action ->
      val id = actionManager?.getId(action)
      val behavior: BeActionListener = when {
        !id.isNullOrEmpty() -> BeActionIdListener(id)
        action.shortcutSet.shortcuts.isNotEmpty() -> BeShortcutListener(action.shortcutSet.getStringPresentation(), false)
        else -> null
      } ?: return@forEach
      behavior.reaction.advise(lifetime) {
        // The event carries no project, and its data context answers null to every key.
        action.actionPerformed(createEvent(component, action, null))
      }
      control.behavior.add(behavior)
    }

    component.apply {
      // On a change, the rows are cleared and the old content lifetime ends before a new one is
      // made. Everything bound to the previous fill, including its model listener, stops before
      // the refill adds fresh rows, so rows are not duplicated.
      addPropertyChangeListener(decodeString(1736321806, 1736335800, 1736322568), PropertyChangeListener {
        root.children.clear()
        contentLifetime.terminate()
        contentLifetime = lifetime.createNested()
        fillContent(component, root, contentLifetime, table, trackOptions)
      })
      selectionModel.addListSelectionListener(ListSelectionListener {
        // selectedRow is -1 with no selection, and the indices check skips that as well as any row
        // not yet loaded into root.
        val selectedRow = component.selectedRow
        if (selectedRow in root.children.indices) {
          component.scrollRectToVisible(component.getCellRect(selectedRow, 0, true))
        }
      })
    }

    UIUtil.markAsShowing(component, true)
    return control
  }

  /**
   * Compares the text of cell (0, 0) with a localized bundle message whose key is decoded at call
   * time.
   */
  private fun JTable.isShowUsagesTable() =
    model.getValueAt(0, 0).toString() == UsageViewBundle.message(decodeString(-572353516, -572343335, -572354287))

  /**
   * The place comes from the component only when it is an ActionToolbarImpl, and is otherwise an
   * empty string.
   */
  private fun createEvent(component: JComponent, action: AnAction, project: Project?): AnActionEvent =
    AnActionEvent.createFromDataContext(
      (component as? ActionToolbarImpl)?.place ?: "",
      action.templatePresentation,
      createDataContext(component, project))

  private fun createDataContext(component: JComponent, project: Project?): DataContext = DataContext { null }

  /**
   * Rows are appended in index order, so a child's position in root matches its Swing row number.
   * The model listener reloads single rows under the same lifetime, so both are discarded together
   * on refill.
   */
  private fun fillContent(component: ShowUsagesTable, root: BeTreeGridLine, lifetime: Lifetime, table: BeTreeGrid, trackOptions: TrackOptions) {
    for (row in 0 until component.rowCount) {
      root.children.add(
        TreeGridConverterUtil.loadRow(row, component, root, lifetime, trackOptions))
    }

    component.model.addTableModelListener(
      RdTableModelListener(table, component, lifetime) { row ->
        TreeGridConverterUtil.loadRow(row, component, root, lifetime, trackOptions)
      })
  }

  companion object {
    // Per-position masks applied while unpacking the encoded string blocks
    private val SEGMENT_MASKS = intArrayOf(57, 88, 14, 41, 68, 19, 66)

    // Substitution table selecting the starting key from the first char of an encoded string
    private val CHAR_SHIFTS = intArrayOf(
      227, 128, 185, 193, 205, 20, 82, 121, 213, 220, 240, 166, 83, 4, 40, 127,
      118, 206, 77, 49, 152, 45, 111, 50, 169, 78, 154, 211, 31, 179, 112, 186,
      56, 242, 248, 34, 192, 63, 15, 8, 98, 251, 28, 167, 148, 39, 76, 244,
      54, 59, 32, 16, 195, 236, 225, 139, 70, 202, 26, 151, 30, 123, 10, 184,
      93, 1, 189, 177, 65, 197, 6, 92, 156, 138, 188, 120, 237, 84, 18, 137,
      66, 155, 187, 46, 196, 217, 162, 241, 47, 51, 140, 80, 126, 141, 232, 143,
      130, 132, 198, 5, 178, 0, 12, 75, 99, 173, 243, 23, 191, 160, 204, 110,
      216, 246, 100, 17, 7, 153, 163, 222, 253, 88, 41, 230, 58, 27, 180, 181,
      247, 175, 203, 106, 102, 134, 207, 68, 35, 105, 226, 79, 62, 245, 171, 209,
      42, 214, 164, 149, 190, 124, 235, 81, 52, 146, 53, 72, 125, 223, 142, 221,
      249, 3, 24, 122, 255, 21, 183, 61, 85, 238, 239, 25, 133, 44, 14, 233,
      13, 38, 95, 11, 150, 64, 144, 135, 96, 73, 199, 168, 252, 74, 60, 114,
      43, 108, 250, 48, 159, 91, 229, 194, 29, 116, 9, 157, 147, 37, 161, 218,
      158, 55, 234, 119, 176, 182, 33, 174, 89, 67, 210, 231, 57, 170, 208, 117,
      145, 109, 172, 224, 201, 22, 200, 71, 254, 19, 215, 90, 136, 131, 212, 36,
      69, 97, 107, 87, 165, 94, 101, 115, 86, 228, 113, 129, 104, 219, 103, 2)

    /**
     * Kotlin runs these initializers in declaration order, and loading reads SEGMENT_MASKS, so the
     * masks must stay declared above this line. Decoded results are cached per slot, with 16 slots
     * in all.
     */
    private val encodedStrings: Array<String?> = loadEncodedStrings()
    private val decodedStrings = arrayOfNulls<String>(16)

    // Each block is a run of length-prefixed segments; the first segment's length is given separately
    private fun loadEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(16)
      var count = 0
      // Each triple gives a block, the length of its first segment and its XOR key. Empty blocks
      // are skipped.
      for ((block, firstLength, key) in listOf(Triple("", 9, 44), Triple("", 18, 71))) {
        if (block.isEmpty()) continue
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = block.substring(offset, offset + length).toCharArray()
          for (index in chars.indices) {
            // The mask repeats every seven characters, so index 7 uses the same mask as index 0.
            chars[index] = (chars[index].code xor (key xor SEGMENT_MASKS[index % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= block.length) break
          // After each segment, the next character holds the following segment's length and is
          // then skipped.
          length = block[offset].code
          offset++
        }
      }
      return strings
    }

    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // The slot keeps the low 16 bits. For example, id 0x10 with seed 0x500 gives 0x510 xor 0x50b
      // = 0x1b = 27, which is past the 16 slots, so "" is returned.
      val slot = (id xor seed xor 0x50b) and 0xffff
      if (encodedStrings.getOrNull(slot) == null) return ""
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character picks a shift from CHAR_SHIFTS.
      val shift = CHAR_SHIFTS[chars[0].code and 0xff]
      val mixed = key xor seed
      // Both keys are wrapped into 0..255. For example, a low byte of 10 with shift 20 gives -10,
      // which becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then mixed with the decoded character,
          // so 1 becomes 32 before mixing. Each character therefore depends on all earlier ones,
          // and the order must be kept.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
