// Stand-in for the host IDE platform: the virtual files a diff is opened in as an editor tab, and the diff editor
// that takes them.
package com.intellij.diff.editor

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import javax.swing.JComponent
import javax.swing.JPanel

/** A diff opened as an editor tab, named by its tab's title. */
abstract class DiffVirtualFile(name: String) : LightVirtualFile(name)

class SimpleDiffVirtualFile(val request: DiffRequest) : DiffVirtualFile("Diff")

class ChainDiffVirtualFile(val chain: DiffRequestChain, name: String) : DiffVirtualFile(name)

/** The platform's diff editor: takes every diff file. */
object DiffEditorProvider : FileEditorProvider {
  override val editorTypeId = "DiffEditor"
  override fun accept(project: Project, file: VirtualFile) = file is DiffVirtualFile
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = DiffFileEditor(file)
}

class DiffFileEditor(override val file: VirtualFile) : UserDataHolderBase(), FileEditor {
  override val component: JComponent = JPanel()
  override fun dispose() {}
}
