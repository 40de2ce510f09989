package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession

/** Makes the protocol model of the editors of one kind, so that a guest can be shown them. */
interface BackendFileEditorModelCreator {
  fun accept(session: GuestProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean

  companion object {
    val EP = ExtensionPointName<BackendFileEditorModelCreator>("com.jetbrains.rdserver.fileEditorModelCreator")
  }
}
