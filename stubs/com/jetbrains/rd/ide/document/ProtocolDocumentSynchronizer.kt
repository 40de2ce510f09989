// Stand-in for the host IDE platform: keeps a document and its protocol model in step. It sends the document's
// text to the model and applies the changes that come from the other side to the document.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel

class ProtocolDocumentSynchronizer(
  val document: Document,
  val documentModel: RdDocumentModel,
  val documentId: RdDocumentId,
  private val versionHolder: DocumentVersionHolder,
  private val documentLog: DocumentLog,
  private val patchEngine: PatchEngine,
  private val isTestMode: Boolean,
  private val isSlave: Boolean
) : Disposable {
  fun sendInitialTextChange() {
    documentModel.text.set(document.text)
  }

  fun receiveDocumentChange(change: RdDocumentChangeBase) {
    val textChange = (change as RdDocumentChange).change
    application.runWriteAction {
      val start = textChange.startOffset
      document.replaceString(start, start + textChange.oldText.length, textChange.newText)
    }
    versionHolder.version++
    documentLog.changes.add(change)
  }

  override fun dispose() {}
}
