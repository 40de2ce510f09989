package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoControllerProvider
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdParameterInfo
import com.jetbrains.rdserver.core.GuestProjectSession

/** The parameter-info hint of a guest's editor, shown by the guest's thin client; made when the hint is shown. */
class BackendParameterInfoController(
  private val session: GuestProjectSession,
  editor: Editor,
  data: ParameterInfoControllerData,
  singleParameterInfo: Boolean
) : ParameterInfoControllerBase(session.project, editor, data, singleParameterInfo) {
  @Volatile
  private var hintShown = true

  override fun isHintShown(anyType: Boolean): Boolean = hintShown && !myDisposed

  override fun hideHint() {
    hintShown = false
    session.solution.parameterInfo.value = null
  }

  /** Refreshes the hint on the dispatch thread, once the caret or the call changed. */
  override fun updateComponent() = application.invokeLater(BackendParameterInfoControllerUpdateComponentRunnable(this))

  fun updateUi(singleParameterInfo: Boolean): Model {
    val data = myParameterInfoControllerData
    val shown = if (singleParameterInfo) listOfNotNull(data.getHighlighted() ?: data.getDescriptors().firstOrNull())
                else data.getDescriptors().toList()
    return Model(shown.map { it.toString() }, data.getCurrentParameterIndex())
  }

  /** Pushes the hint to the guest's thin client while it is shown. */
  fun syncHintWithThinClient(model: Model) {
    if (!isHintShown(true)) return
    val range = model.range
    session.solution.parameterInfo.value = RdParameterInfo(model.signatures, model.current, range?.startOffset ?: -1, range?.endOffset ?: -1)
  }
}

/** Gives the platform the controller of a guest's parameter-info hint when it shows one under the guest's client. */
class BackendParameterInfoControllerProvider : ParameterInfoControllerProvider {
  override fun createController(project: Project, editor: Editor, data: ParameterInfoControllerData, singleParameterInfo: Boolean) =
    (ClientSessionsManager.getProjectSession(project) as? GuestProjectSession)
      ?.let { BackendParameterInfoController(it, editor, data, singleParameterInfo) }
}
