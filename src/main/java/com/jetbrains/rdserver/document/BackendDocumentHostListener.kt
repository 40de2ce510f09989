package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession

/** Told on the project's bus when a document is bound for a guest, with the lifetime of that binding. */
interface BackendDocumentHostListener {
  companion object {
    val TOPIC = Topic(BackendDocumentHostListener::class.java)
  }

  fun documentBound(lifetime: Lifetime, session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel, document: Document)
}
