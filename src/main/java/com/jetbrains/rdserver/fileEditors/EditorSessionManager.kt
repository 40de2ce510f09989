/*
 * A per-session service reached through getInstance. Its one method runs the platform's file
 * opening inside the guest's client id, so the editors opened are the guest's, and then moves
 * carets on what came back.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rdserver.core.GuestProjectSession

/** Navigation for a guest: opens the descriptor's file in the guest's editors and moves their caret to its offset. */
class EditorSessionManager(private val session: GuestProjectSession) {
  fun openFileEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    // The list withClientId returns is both what the carets are moved on and what the method
    // returns.
    val editors = ClientId.withClientId(session.clientId) {
      FileEditorManager.getInstance(session.project).openFile(descriptor.file, focusEditor)
    }
    // A negative offset skips the caret move; for example, -1 leaves the carets where opening put
    // them. Editors that are not text editors are never moved.
    if (descriptor.offset >= 0) {
      editors.filterIsInstance<TextEditor>().forEach { it.editor.caretModel.moveToOffset(descriptor.offset) }
    }
    return editors
  }

  companion object {
    fun getInstance(session: GuestProjectSession): EditorSessionManager = session.getService(EditorSessionManager::class.java)
  }
}
