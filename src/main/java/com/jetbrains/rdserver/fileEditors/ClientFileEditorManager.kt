/*
 * Declares, for one client, the operations on the editor composites it has open in a project:
 * opening and closing files, keeping track of the selected composite, and reading editors and
 * files back out, either for one file or over everything open.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile

/** The file editors of one client in a project: what it has open and selected. */
interface ClientFileEditorManager {
  /**
   * This overload returns one nullable composite; the one below returns the opened editors, each
   * paired with its provider, as a list.
   */
  fun openFile(file: VirtualFile, providers: List<FileEditorProvider>): EditorComposite?
  fun openFile(file: VirtualFile, forceCreate: Boolean): List<FileEditorWithProvider>
  fun openFileEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor>
  fun closeFile(file: VirtualFile, closeAllCopies: Boolean)
  fun isFileOpen(file: VirtualFile): Boolean
  fun removeComposite(composite: EditorComposite)

  /**
   * The setter takes null, and the getter may return null.
   */
  fun getSelectedComposite(): EditorComposite?
  fun setSelectedComposite(composite: EditorComposite?)
  fun setSelectedEditor(file: VirtualFile, providerId: String)
  fun getComposite(file: VirtualFile): EditorComposite?
  fun getComposite(editor: FileEditor): EditorComposite?
  fun getAllComposites(): List<EditorComposite>
  fun getAllComposites(file: VirtualFile): List<EditorComposite>

  fun getSelectedEditor(): FileEditor?
  fun getSelectedEditor(file: VirtualFile): FileEditor?
  fun getSelectedEditorWithProvider(): FileEditorWithProvider?
  fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider?
  fun getSelectedEditors(): List<FileEditor>
  fun getSelectedTextEditor(): Editor?
  fun getSelectedFile(): VirtualFile?
  fun getSelectedFiles(): List<VirtualFile>

  /**
   * getAllEditors(file) returns an array where its neighbours return lists; the overloads with no
   * argument cover every open file rather than one.
   */
  fun getEditors(file: VirtualFile): List<FileEditor>
  fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider>
  fun getAllEditors(file: VirtualFile): Array<FileEditor>
  fun getAllEditors(): List<FileEditor>
  fun getAllFiles(): List<VirtualFile>
}
