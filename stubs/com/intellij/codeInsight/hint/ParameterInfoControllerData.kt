// Stand-in for the host IDE platform: what a parameter-info hint shows: the candidate signatures, the one
// highlighted, the index of the parameter at the caret and the call it belongs to; listeners are told of each change.
package com.intellij.codeInsight.hint

import com.intellij.psi.PsiElement
import java.util.concurrent.CopyOnWriteArrayList

class ParameterInfoControllerData(private var descriptors: Array<Any>, private val parameterOwner: PsiElement) {
  private var highlighted: Any? = null
  private var currentParameterIndex: Int = -1
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  fun getDescriptors(): Array<Any> = descriptors
  fun setDescriptors(value: Array<Any>) { descriptors = value; changed() }
  fun getHighlighted(): Any? = highlighted
  fun setHighlighted(value: Any?) { highlighted = value; changed() }
  fun getCurrentParameterIndex(): Int = currentParameterIndex
  fun setCurrentParameterIndex(value: Int) { currentParameterIndex = value; changed() }
  fun getParameterOwner(): PsiElement = parameterOwner
  fun addChangeListener(listener: () -> Unit) { listeners.add(listener) }
  private fun changed() = listeners.forEach { it() }
}
