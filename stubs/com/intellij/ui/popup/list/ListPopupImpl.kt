// Stand-in for the host IDE platform: a popup listing the values of its step, and the combo-box popup.
package com.intellij.ui.popup.list

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.popup.AbstractPopup
import java.util.Vector
import javax.swing.JLabel
import javax.swing.JList

open class ListPopupImpl private constructor(val listStep: ListPopupStep<*>, val list: JList<Any?>)
  : AbstractPopup(JBScrollPane(list), listStep.title?.let(::JLabel)) {
  constructor(project: Project?, step: ListPopupStep<*>) : this(step, JList(Vector<Any?>(step.values)))
}

open class ComboBoxPopup(step: ListPopupStep<*>) : ListPopupImpl(null, step)
