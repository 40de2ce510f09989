// Stand-in for the host IDE platform: the chooser popup builder over a list, table or tree. Its setters keep
// what the popup it creates shows (title, chooser, south component); the rest only hand the builder back.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.ui.ListComponentUpdater
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

open class PopupChooserBuilder<T> : IPopupChooserBuilder<T> {
  private val chooser: JComponent
  private var title: String? = null
  private var south: JComponent? = null
  private var visibleRowCount = 15

  constructor(tree: JTree) { chooser = tree }
  constructor(table: JTable) { chooser = table }
  constructor(list: JList<T>) { chooser = list }

  override fun setTitle(title: String): PopupChooserBuilder<T> = apply { this.title = title }
  /**
   * The callback is dropped, so choosing an item runs nothing; the platform builder calls it with
   * the chosen item.
   */
  override fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T> = this
  open fun setItemsChosenCallback(callback: Consumer<in Set<T>>): IPopupChooserBuilder<T> = this
  open fun setItemChoosenCallback(runnable: Runnable): PopupChooserBuilder<T> = this
  open fun setSouthComponent(cmp: JComponent): PopupChooserBuilder<T> = apply { south = cmp }
  open fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> = this
  open fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> = this
  open fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> = this
  open fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> = this
  open fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> = this
  open fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> = this
  open fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T> = this
  open fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> = this
  open fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> = this
  open fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T> = this
  open fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> = this
  /**
   * Ignored here; on the platform this callback is asked whether the popup may close on cancel.
   */
  open fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T> = this
  open fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> = this
  open fun setSettingButton(button: Component?): PopupChooserBuilder<T> = this
  open fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T> = this
  open fun setFilteringEnabled(namer: Function<Any?, String>?): PopupChooserBuilder<T> = this
  open fun setNamerForFiltering(namer: Function<in T, String>?): PopupChooserBuilder<T> = this
  open fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> = this
  open fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> = this
  open fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T> = this
  override fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T> = this
  open fun setFont(f: Font?): IPopupChooserBuilder<T> = this
  /**
   * The renderer is dropped, while the platform builder sets it on the list.
   */
  open fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> = this
  /**
   * This updater ignores its data, so the list keeps its items; the platform's updater replaces
   * the chooser's model.
   */
  open fun getBackgroundUpdater(): ListComponentUpdater = ListComponentUpdater { }
  open fun withHintUpdateSupply(): IPopupChooserBuilder<T> = this
  open fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T> = this
  open fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T> = this
  open fun setAdText(ad: String?): PopupChooserBuilder<T> = this
  open fun setAccessibleName(title: String?): IPopupChooserBuilder<T> = this
  open fun getVisibleRowCount(): Int = visibleRowCount
  open fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> = apply { this.visibleRowCount = visibleRowCount }
  open fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> = this
  open fun setFocusOwners(focusOwners: Array<Component>?): PopupChooserBuilder<T> = this
  open fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> = this
  /**
   * Always null here, even after setNamerForFiltering; the platform returns the namer that was
   * set.
   */
  open fun getItemsNamer(): Function<in T, String>? = null
  open fun getChooserComponent(): JComponent = chooser
  open fun setEastComponent(cmp: JComponent): PopupChooserBuilder<T> = this
  open fun setAlpha(alpha: Float): PopupChooserBuilder<T> = this
  open fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> = this
  open fun getPreferableFocusComponent(): JComponent = chooser
  open fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> = this
  open fun isAutoselectOnMouseMove(): Boolean = false
  open fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> = this
  open fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> = this
  open fun isAutoPackHeightOnFiltering(): Boolean = false

  open fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) {
    contentPane?.add(component, BorderLayout.CENTER)
  }

  /** The popup: its content holds the title caption in a header panel, the chooser in a scroll pane, the south component. */
  override fun createPopup(): JBPopup {
    val content = JPanel(BorderLayout())
    val caption = title?.let(::JLabel)
    if (caption != null) content.add(JPanel(BorderLayout()).apply { add(caption, BorderLayout.CENTER) }, BorderLayout.NORTH)
    addCenterComponentToContentPane(content, JBScrollPane(chooser))
    south?.let { content.add(it, BorderLayout.SOUTH) }
    return AbstractPopup(content, caption)
  }
}
