package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.DocumentEvent
import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.document.PatchEngine
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchChange

/** Runs a guest's bulk update on an editor and gives back what it changed in the editor's document, and the caret, as a patch. */
class BackendPatchEngine : PatchEngine {
  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngine = session.getService(BackendPatchEngine::class.java)
  }

  override fun executeBulkUpdate(editor: Editor, action: () -> Unit): RdPatch {
    val changes = ArrayList<RdPatchChange>()
    val listening = Disposer.newDisposable()
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        changes.add(RdPatchChange(event.offset, event.oldFragment.toString(), event.newFragment.toString()))
      }
    }, listening)
    try {
      action()
    }
    finally {
      Disposer.dispose(listening)
    }
    return RdPatch(changes, editor.caretModel.offset)
  }
}
