// Stand-in for the host IDE platform: protocol models of a text change and of a change to a document.
package com.jetbrains.rd.ide.model

class RdTextChange(val startOffset: Int, val oldText: String, val newText: String)

abstract class RdDocumentChangeBase {
  abstract val documentId: RdDocumentId
}

class RdDocumentChange(override val documentId: RdDocumentId, val change: RdTextChange) : RdDocumentChangeBase()
