// Stand-in for the host IDE platform: file editors, their providers and the file editor manager's events.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import javax.swing.JComponent

/**
 * Only a component and file are needed here; the platform's interface also asks for a name,
 * validity, modification state and property listeners.
 */
interface FileEditor : UserDataHolder, Disposable {
  val component: JComponent
  val file: VirtualFile?

  companion object {
    val EMPTY_ARRAY: Array<FileEditor> = emptyArray()
  }
}

interface TextEditor : FileEditor {
  val editor: Editor
}

interface FileEditorProvider {
  val editorTypeId: String
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
}

class OpenFileDescriptor @JvmOverloads constructor(val project: Project, val file: VirtualFile, val offset: Int = -1)

/** The project's editors; a guest's calls reach the guest's own manager. */
abstract class FileEditorManager {
  abstract val selectedTextEditor: Editor?
  abstract val selectedEditor: FileEditor?
  abstract fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor>

  companion object {
    // Kept in the project's user data here, not taken from the project's services as on the
    // platform.
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = FileEditorManagerEx.getInstanceEx(project)
  }
}

class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldEditorWithProvider: FileEditorWithProvider?,
  val newEditorWithProvider: FileEditorWithProvider?
) {
  val oldEditor: FileEditor? get() = oldEditorWithProvider?.fileEditor
  val newEditor: FileEditor? get() = newEditorWithProvider?.fileEditor
}

interface FileEditorManagerListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
  fun selectionChanged(event: FileEditorManagerEvent) {}

  interface Before {
    fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
      @JvmField
      val FILE_EDITOR_MANAGER = Topic("file editor before events", Before::class.java)
    }
  }

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER = Topic("file editor events", FileEditorManagerListener::class.java)
  }
}
