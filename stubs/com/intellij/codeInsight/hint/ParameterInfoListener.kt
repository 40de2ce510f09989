// Stand-in for the host IDE platform: told each time a parameter-info hint is updated.
package com.intellij.codeInsight.hint

import com.intellij.openapi.extensions.ExtensionPointName

interface ParameterInfoListener {
  fun hintUpdated(result: ParameterInfoControllerBase.Model)

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ParameterInfoListener>("com.intellij.codeInsight.parameterInfo.listener")
  }
}
