package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdDocumentModelExtension
import com.jetbrains.rdserver.core.GuestProjectSession

/** Adds its protocol extensions to the model of a document bound for a guest. */
interface BackendDocumentExtensionsProvider {
  companion object {
    val EP_NAME = ExtensionPointName<BackendDocumentExtensionsProvider>("com.jetbrains.rdserver.backendDocumentExtensionsProvider")
  }

  fun getExtensions(session: GuestProjectSession, document: Document): List<RdDocumentModelExtension>
}
