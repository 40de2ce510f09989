// Stand-in for the host IDE platform: editor helpers.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

object EditorUtil {
  @JvmStatic
  fun getEditorDataContext(editor: Editor): DataContext = DataContext { dataId ->
    when (dataId) {
      // Only the editor and its project are answered here; the platform's editor context answers
      // many more keys.
      CommonDataKeys.EDITOR -> editor
      CommonDataKeys.PROJECT -> editor.project
      else -> null
    }
  }
}
