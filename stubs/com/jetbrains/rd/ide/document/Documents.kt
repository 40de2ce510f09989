// Stand-in for the host IDE platform: document versions, the log of a document's changes, the patch engine.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdPatch

const val initialDocVersion: Int = 0

fun RdDocumentId.toDebugString(): String = toString()

class DocumentVersionHolder(val documentId: RdDocumentId) {
  var version: Int = initialDocVersion
}

class DocumentLog(val documentId: RdDocumentId, val initialVersion: Int) {
  val changes = mutableListOf<RdDocumentChangeBase>()
}

interface PatchEngine {
  /** Runs [action] on [editor] and gives back the changes it made as a patch. */
  fun executeBulkUpdate(editor: Editor, action: () -> Unit): RdPatch
}
