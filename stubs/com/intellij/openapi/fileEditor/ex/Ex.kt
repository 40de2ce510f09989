// Stand-in for the host IDE platform: the file editor manager's wider interface, editors with their providers,
// and the providers that take a file (the platform's text and diff editor providers and those of extension point
// com.intellij.fileEditorProvider).
package com.intellij.openapi.fileEditor.ex

import com.intellij.diff.editor.DiffEditorProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

abstract class FileEditorManagerEx : FileEditorManager() {
  abstract val project: Project

  /** Runs [runnable], which tells the listeners about a change. */
  abstract fun notifyPublisher(runnable: Runnable)

  companion object {
    private val INSTANCE = Key<FileEditorManagerEx>("FileEditorManager")

    @JvmStatic
    fun getInstanceEx(project: Project): FileEditorManagerEx = synchronized(project) {
      project.getUserData(INSTANCE) ?: FileEditorManagerImpl(project).also { project.putUserData(INSTANCE, it) }
    }
  }
}

class FileEditorProviderManager private constructor() {
  private val extensionPoint = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")

  fun getProviders(project: Project, file: VirtualFile): Array<FileEditorProvider> =
    (listOf(TextEditorProvider, DiffEditorProvider) + extensionPoint.extensionList).filter { it.accept(project, file) }.toTypedArray()

  companion object {
    private val instance = FileEditorProviderManager()

    @JvmStatic
    fun getInstance(): FileEditorProviderManager = instance
  }
}
