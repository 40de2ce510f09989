package com.jetbrains.rdserver.fileEditors

import com.intellij.diff.editor.DiffEditorProvider
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.vcs.canExtractRequestChain
import com.jetbrains.rdserver.vcs.extractRequestChain

/** Diff editors are shown to a guest through their tab name, when the diff gives its chain of requests. */
class BackendDiffEditorModelCreator : BackendFileEditorModelCreator {
  override fun accept(session: GuestProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean =
    provider is DiffEditorProvider && canExtractRequestChain(file) && extractRequestChain(file) != null
}
