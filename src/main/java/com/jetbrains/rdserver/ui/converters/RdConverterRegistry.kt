/*
 * Maps a component's class to a converter by scanning an ordered list of class and converter
 * pairs, taking the first entry whose class is a supertype; classes that match nothing fall back
 * to LabelConverter. Converters recurse through toBeModel for child components: scroll panes
 * convert their viewport view, containers dispatch on their layout, and lists render each item
 * through the list's cell renderer. LabelConverter is the leaf, emitting the text of a label or
 * button, or else empty text.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.find.actions.ShowUsagesTable
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.toTreeGrid.custom.ShowUsagesTableConverter
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil.Companion.toBeSelectionModel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.GridBagLayout
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane

/** The converter of each kind of component: the first whose class the component's class extends. */
object RdConverterRegistry {
  /**
   * Order matters. JScrollPane, JList, JLabel and AbstractButton are all Swing Containers, so
   * moving the Container entry above them would send every one of them to ContainerConverter.
   */
  private val converters: List<Pair<Class<out Component>, RdConverter<*>>> = listOf(
    ShowUsagesTable::class.java to ShowUsagesTableConverter(),
    JScrollPane::class.java to ScrollPaneConverter,
    JList::class.java to ListConverter,
    JLabel::class.java to LabelConverter,
    AbstractButton::class.java to LabelConverter,
    Container::class.java to ContainerConverter
  )

  /**
   * Because Container matches every container, only classes outside Container, such as a plain AWT
   * Canvas, reach the fallback. The unchecked cast relies on each entry's class matching its
   * converter's type.
   */
  @Suppress("UNCHECKED_CAST")
  fun getConverter(componentClass: Class<out Component>): RdConverter<Component> =
    (converters.firstOrNull { it.first.isAssignableFrom(componentClass) }?.second ?: LabelConverter) as RdConverter<Component>
}

/** The rest: a label with the component's text, if it has one. */
private object LabelConverter : RdConverter<Component> {
  /**
   * A JLabel's text comes first and a button's text next; anything else, or a null text, becomes
   * an empty label.
   */
  override fun convert(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    ((component as? JLabel)?.text ?: (component as? AbstractButton)?.text ?: "").toBeLabel()
}

private object ScrollPaneConverter : RdConverter<JScrollPane> {
  /**
   * A scroll pane with no view converts to an empty label instead of failing.
   */
  override fun convert(component: JScrollPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    component.viewport.view?.toBeModel(trackOptions, lifetime) ?: "".toBeLabel()
}

/** A container by its layout: border and grid-bag layouts become grids, others a label. */
private object ContainerConverter : RdConverter<Container> {
  /**
   * JLabel and buttons are matched earlier in the registry, so a container whose layout is neither
   * of these two falls back to an empty label.
   */
  override fun convert(component: Container, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    when (val layout = component.layout) {
      is BorderLayout -> BorderLayoutConverter.convert(component, layout, trackOptions, lifetime)
      is GridBagLayout -> GridBagLayoutConverter(component, layout).convert(trackOptions, lifetime)
      else -> LabelConverter.convert(component, trackOptions, lifetime)
    }
}

/** A list as a one-column tree grid, a line for each item; a line selected on the client selects the item. */
private object ListConverter : RdConverter<JList<*>> {
  override fun convert(component: JList<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // The cast lets the renderer receive elements typed as Any?.
    @Suppress("UNCHECKED_CAST")
    val list = component as JList<Any?>
    // The root holds one child line per item, and each line has a single cell.
    val root = BeTreeGridLine(emptyList())
    for (index in 0 until list.model.size) {
      // Each item is rendered with isSelected and cellHasFocus both false, so the look captured is
      // the unselected one; selection travels separately through isSelected.
      val renderer = list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(index), index, false, false)
      root.children.add(BeTreeGridLine(listOf(renderer.toBeModel(trackOptions, lifetime))).apply {
        // Each line's selection is seeded from the list's current selection.
        isSelected.set(list.isSelectedIndex(index))
        // The index is checked against the current model size because the list can shrink after
        // conversion. A deselection on the client is ignored, and a selection makes that index the
        // list's single selected index.
        isSelected.advise(lifetime) { selected -> if (selected && index < list.model.size) list.selectedIndex = index }
      })
    }
    // One filling column with an empty header holds the rendered items.
    val column = BeColumnDefinition("", BeUnitSize(BeSizingType.Fill))
    return BeTreeGrid(root, BeTreeConfiguration(listOf(column), list.selectionModel.toBeSelectionModel(), false,
                                                ChildOffsetSize.DEFAULT, true, false))
  }
}
