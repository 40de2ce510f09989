package com.jetbrains.rdserver.document

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.document.DocumentLog
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime

/** The change log of each document a client has bound, kept while its binding lives. */
class BackendDocumentLogManager {
  private val logs = HashMap<Pair<ClientId, RdDocumentId>, DocumentLog>()

  fun register(lifetime: Lifetime, clientId: ClientId, documentId: RdDocumentId, initialVersion: Int): DocumentLog {
    val log = DocumentLog(documentId, initialVersion)
    logs.addUnique(lifetime, clientId to documentId, log)
    return log
  }
}
