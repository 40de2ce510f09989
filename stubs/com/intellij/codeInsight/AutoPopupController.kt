// Stand-in for the host IDE platform: schedules the popups that open by themselves; here it records the
// parameter-info popups asked for, by editor.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.util.concurrent.CopyOnWriteArrayList

class AutoPopupController private constructor() {
  val parameterInfoRequests = CopyOnWriteArrayList<Editor>()

  fun autoPopupParameterInfo(editor: Editor, highlightedMethod: PsiElement?) {
    parameterInfoRequests.add(editor)
  }

  companion object {
    private val instances = java.util.concurrent.ConcurrentHashMap<Project, AutoPopupController>()

    @JvmStatic
    fun getInstance(project: Project): AutoPopupController = instances.computeIfAbsent(project) { AutoPopupController() }
  }
}
