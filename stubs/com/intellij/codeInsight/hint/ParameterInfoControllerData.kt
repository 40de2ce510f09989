// Stand-in for the host IDE platform: what a parameter-info hint shows: the candidate signatures, the one
// highlighted, the index of the parameter at the caret and the call it belongs to.
package com.intellij.codeInsight.hint

import com.intellij.psi.PsiElement

class ParameterInfoControllerData(private var descriptors: Array<Any>, private val parameterOwner: PsiElement) {
  private var highlighted: Any? = null
  private var currentParameterIndex: Int = -1

  fun getDescriptors(): Array<Any> = descriptors
  fun setDescriptors(value: Array<Any>) { descriptors = value }
  fun getHighlighted(): Any? = highlighted
  fun setHighlighted(value: Any?) { highlighted = value }
  fun getCurrentParameterIndex(): Int = currentParameterIndex
  fun setCurrentParameterIndex(value: Int) { currentParameterIndex = value }
  fun getParameterOwner(): PsiElement = parameterOwner
}
