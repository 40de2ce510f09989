package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.registerMarkupModelContributors
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.ConcurrentHashMap

/** The guest's open editors as the protocol knows them: each composite bound to its file's id, and the selected one. */
class BackendFileEditorHost(private val session: GuestProjectSession) {
  private val boundComposites = ConcurrentHashMap<EditorComposite, Int>()

  @Volatile
  private var selectedComposite: EditorComposite? = null

  /**
   * Binds the composite until it is disposed; meanwhile its text editors get the guest's markup contributors and
   * are the guest's own remote editors.
   */
  fun bindComposite(fileId: Int, composite: EditorComposite) {
    boundComposites[composite] = fileId
    val lifetime = composite.createLifetime()
    lifetime.onTermination {
      boundComposites.remove(composite)
      if (selectedComposite == composite) selectedComposite = null
    }
    for (textEditor in composite.allEditors.filterIsInstance<TextEditor>()) {
      textEditor.editor.registerMarkupModelContributors(session.clientId, lifetime)
      BackendEditorHost.getInstance(session).bindEditor(lifetime, textEditor.editor)
    }
  }

  fun setSelectedComposite(composite: EditorComposite) {
    if (boundComposites.containsKey(composite)) selectedComposite = composite
  }

  /** Unbinds every composite of the composite's file. */
  fun closeFileWithCopies(composite: EditorComposite) {
    boundComposites.keys.removeIf { it.file == composite.file }
    if (selectedComposite?.file == composite.file) selectedComposite = null
  }

  companion object {
    fun getInstance(session: GuestProjectSession): BackendFileEditorHost = session.getService(BackendFileEditorHost::class.java)
  }
}
