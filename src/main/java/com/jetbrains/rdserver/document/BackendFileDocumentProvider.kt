/*
 * Resolves document ids that carry a file id. The session's virtual file system host finds the
 * file, and FileDocumentManager gives that file's document.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost

/** The document of a file the guest's session has bound. */
class BackendFileDocumentProvider : BackendDocumentProvider {
  /**
   * Only ids that carry a file id are accepted. document depends on this check because it casts
   * the id without testing it again.
   */
  override fun accept(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Boolean =
    documentId is RdDocumentIdWithFileId

  override fun document(session: GuestProjectSession, documentId: RdDocumentId, documentModel: RdDocumentModel): Document? {
    // Returns null when the session's file host knows no file with this id. The cast throws
    // ClassCastException when accept was skipped and another id kind is passed.
    val file = BackendVirtualFileSystemHost.getInstance(session).findFile((documentId as RdDocumentIdWithFileId).fileId) ?: return null
    return FileDocumentManager.getInstance().getDocument(file)
  }
}
