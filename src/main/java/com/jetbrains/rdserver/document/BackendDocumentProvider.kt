/*
 * An extension point that maps a guest's protocol document model to the host's Document. Callers
 * ask accept first and resolve through document only when it returns true.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rdserver.core.GuestProjectSession

/** Finds the host's document for a document model a guest put into the protocol. */
interface BackendDocumentProvider {
  companion object {
    val EP_NAME = ExtensionPointName<BackendDocumentProvider>("com.jetbrains.rdserver.backendDocumentProvider")
  }

  fun accept(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Boolean

  /**
   * Returns null when the provider finds no document for the id.
   */
  fun document(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Document?
}
