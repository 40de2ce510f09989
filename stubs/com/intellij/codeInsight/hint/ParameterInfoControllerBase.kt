// Stand-in for the host IDE platform: the base of a parameter-info hint's controller, with the state its
// subclasses read, and the model of the hint a refresh produces. Showing parameter info takes the controller a
// registered provider makes; it is refreshed each time the hint's data change.
package com.intellij.codeInsight.hint

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry

abstract class ParameterInfoControllerBase(
  @JvmField val myProject: Project,
  @JvmField val myEditor: Editor,
  @JvmField val myParameterInfoControllerData: ParameterInfoControllerData,
  @JvmField val mySingleParameterInfo: Boolean
) : Disposable {
  @JvmField
  @Volatile
  var myDisposed: Boolean = false

  init {
    myParameterInfoControllerData.addChangeListener { updateComponent() }
  }

  abstract fun updateComponent()

  abstract fun isHintShown(anyType: Boolean): Boolean

  abstract fun hideHint()

  /** Whether the hint comes back by itself after it was hidden while the caret stays in the call (a registry key). */
  open fun isPreservedOnHintHidden(): Boolean = Registry.`is`("parameter.info.preserved.on.hint.hidden")

  override fun dispose() {
    myDisposed = true
  }

  class Model(val signatures: List<String>, val current: Int) {
    var project: Project? = null
    var range: TextRange? = null
    var editor: Editor? = null
  }

  companion object {
    @JvmStatic
    fun showParameterInfo(project: Project, editor: Editor, data: ParameterInfoControllerData, singleParameterInfo: Boolean) =
      ParameterInfoControllerProvider.EP_NAME.computeSafeIfAny { it.createController(project, editor, data, singleParameterInfo) }
  }
}

interface ParameterInfoControllerProvider {
  fun createController(project: Project, editor: Editor, data: ParameterInfoControllerData, singleParameterInfo: Boolean): ParameterInfoControllerBase?

  companion object {
    val EP_NAME = ExtensionPointName<ParameterInfoControllerProvider>("com.intellij.codeInsight.parameterInfo.controllerProvider")
  }
}
