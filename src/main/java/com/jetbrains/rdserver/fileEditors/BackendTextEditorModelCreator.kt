package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.TextEditorProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession

/** Text editors are shown to a guest through its document and editor models. */
class BackendTextEditorModelCreator : BackendFileEditorModelCreator {
  override fun accept(session: GuestProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean =
    provider is TextEditorProvider
}
