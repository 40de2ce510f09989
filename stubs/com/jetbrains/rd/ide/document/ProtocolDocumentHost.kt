// Stand-in for the host IDE platform: the side that gives documents their protocol ids.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithoutFile
import java.util.concurrent.atomic.AtomicInteger

private val nextDocumentIndex = AtomicInteger()

interface ProtocolDocumentHost {
  /** A new id for a document that has no file. */
  fun createId(document: Document): RdDocumentId = RdDocumentIdWithoutFile(nextDocumentIndex.incrementAndGet())
}
