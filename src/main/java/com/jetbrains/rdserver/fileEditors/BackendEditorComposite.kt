package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile

/** The editors of a file that a guest has open on the host. */
class BackendEditorComposite(
  file: VirtualFile,
  editorsWithProviders: List<FileEditorWithProvider>,
  fileEditorManager: FileEditorManagerEx
) : EditorComposite(file, editorsWithProviders, fileEditorManager)
