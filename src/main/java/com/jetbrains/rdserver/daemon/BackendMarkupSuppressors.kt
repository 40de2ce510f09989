package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession

/** The markup suppressors of a guest's application session; the global one holds for all its documents. */
class BackendMarkupSuppressors {
  private val globalSuppressor = MarkupSynchronizationSuppressor()

  fun getGlobalSuppressor(): MarkupSynchronizationSuppressor = globalSuppressor

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.getService(BackendMarkupSuppressors::class.java)
  }
}
