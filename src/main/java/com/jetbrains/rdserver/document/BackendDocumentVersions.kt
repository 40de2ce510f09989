package com.jetbrains.rdserver.document

import com.jetbrains.rd.ide.document.DocumentVersionHolder
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime

/** The version holder of each document bound for a guest, kept while its binding lives. */
class BackendDocumentVersions {
  private val holders = HashMap<RdDocumentId, DocumentVersionHolder>()

  fun createDocumentVersionHolder(lifetime: Lifetime, documentId: RdDocumentId): DocumentVersionHolder {
    val holder = DocumentVersionHolder(documentId)
    holders.addUnique(lifetime, documentId, holder)
    return holder
  }
}
