package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The editors a guest has open on the host, by the id the guest's requests name them with. */
class BackendEditorHost(private val session: GuestProjectSession) {
  private val editors = ConcurrentHashMap<Int, Editor>()
  private val lastId = AtomicInteger()

  /** Binds a guest's editor while [lifetime] lives; returns its id. */
  fun bindEditor(lifetime: Lifetime, editor: Editor): Int {
    val id = lastId.incrementAndGet()
    if (lifetime.onTerminationIfAlive { editors.remove(id) }) editors[id] = editor
    return id
  }

  fun tryGetOwnRemoteEditor(editorId: Int): Editor? = editors[editorId]?.takeUnless { it.isDisposed() }

  companion object {
    fun getInstance(session: GuestProjectSession): BackendEditorHost = session.getService(BackendEditorHost::class.java)
  }
}
