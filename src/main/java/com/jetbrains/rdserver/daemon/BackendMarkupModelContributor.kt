package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Document

/** Brings the markup of a document to one guest; its synchronization can be suppressed meanwhile. */
class BackendMarkupModelContributor(val document: Document, val clientId: ClientId) {
  val suppressor = MarkupSynchronizationSuppressor()
}
