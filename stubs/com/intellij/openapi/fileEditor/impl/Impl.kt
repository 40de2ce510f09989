// Stand-in for the host IDE platform: editor composites (the editors of one open file), the text editor and
// its provider, and the project's file editor manager, which hands a guest's calls to the guest's manager.
package com.intellij.openapi.fileEditor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.fileEditors.ClientFileEditorManager
import javax.swing.JComponent
import javax.swing.JPanel

open class EditorComposite(
  val file: VirtualFile,
  val allEditorsWithProviders: List<FileEditorWithProvider>,
  val fileEditorManager: FileEditorManagerEx
) : UserDataHolderBase(), Disposable {
  val allEditors: List<FileEditor> get() = allEditorsWithProviders.map { it.fileEditor }

  @Volatile
  var selectedWithProvider: FileEditorWithProvider? = allEditorsWithProviders.firstOrNull()
    private set

  fun setSelectedEditor(providerId: String) {
    allEditorsWithProviders.find { it.provider.editorTypeId == providerId }?.let { setSelectedEditor(it) }
  }

  fun setSelectedEditor(editorWithProvider: FileEditorWithProvider) {
    if (editorWithProvider in allEditorsWithProviders) selectedWithProvider = editorWithProvider
  }

  override fun dispose() = allEditors.forEach { Disposer.dispose(it) }

  override fun toString() = "EditorComposite(${file.name})"
}

class TextEditorImpl(project: Project, override val file: VirtualFile) : UserDataHolderBase(), TextEditor {
  override val editor: EditorImpl = EditorImpl(FileDocumentManager.getInstance().getDocument(file)!!, project)
  override val component: JComponent = JPanel().apply { add(editor.component) }
  override fun dispose() = editor.release()
  override fun toString() = "TextEditor(${file.name})"
}

/** The platform's text editor: takes every file that is not a folder or a diff. */
object TextEditorProvider : FileEditorProvider {
  override val editorTypeId = "text-editor"
  /**
   * This accepts binary and oversized files too, unlike the platform's text editor provider, which
   * takes only files it can show as text.
   */
  override fun accept(project: Project, file: VirtualFile) = !file.isDirectory && file !is DiffVirtualFile
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TextEditorImpl(project, file)
}

class FileEditorManagerImpl(override val project: Project) : FileEditorManagerEx() {
  /** The current client's manager; none for the local user, whose own editors this stand-in does not hold. */
  private fun clientManager(): ClientFileEditorManager? =
    ClientSessionsManager.getProjectSession(project)?.takeIf { !it.isLocal }?.getService(ClientFileEditorManager::class.java)

  override val selectedTextEditor: Editor? get() = clientManager()?.getSelectedTextEditor()
  override val selectedEditor: FileEditor? get() = clientManager()?.getSelectedEditor()

  /**
   * focusEditor is ignored and the guest's manager is always called with false, while the platform
   * moves focus to the opened editor when it is true.
   */
  override fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor> {
    val manager = clientManager() ?: return emptyList()
    val opened = manager.getComposite(file)
    val editors = manager.openFile(file, false)
    if (opened != null) manager.setSelectedComposite(opened)
    else if (editors.isNotEmpty()) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .fileOpenedSync(this, file, editors)
    return editors.map { it.fileEditor }
  }

  override fun notifyPublisher(runnable: Runnable) = runnable.run()

  override fun toString() = "FileEditorManager(${project.name}, ${ClientId.current})"
}
