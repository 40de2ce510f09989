package com.jetbrains.rdserver.fileEditors

import com.intellij.diff.editor.DiffFileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.ide.model.RdDiffEditorModel
import com.jetbrains.rd.ide.model.RdEditorModel
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.registerMarkupModelContributors
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.vcs.getDiffEditorTabName
import java.util.concurrent.ConcurrentHashMap

/**
 * The guest's open editors as the protocol knows them: each composite bound to its file's id, its text editors with
 * their documents in the guest's models, and the selected one's file id.
 */
class BackendFileEditorHost(private val session: GuestProjectSession) {
  private val boundComposites = ConcurrentHashMap<EditorComposite, Int>()

  @Volatile
  @set:JvmName("select")
  private var selectedComposite: EditorComposite? = null
    set(value) {
      field = value
      session.solution.selectedFileId.value = value?.let { boundComposites[it] }
    }

  /**
   * Binds the composite until it is disposed; meanwhile its text editors get the guest's markup contributors, which
   * serve the markup extensions the guest adds to their models, and are the guest's own remote editors; its diff
   * editor goes to the guest's models by its tab name.
   */
  fun bindComposite(fileId: Int, composite: EditorComposite) {
    boundComposites[composite] = fileId
    val lifetime = composite.createLifetime()
    lifetime.onTermination {
      boundComposites.remove(composite)
      if (selectedComposite == composite) selectedComposite = null
    }
    for (textEditor in composite.allEditors.filterIsInstance<TextEditor>()) {
      val contributor = textEditor.editor.registerMarkupModelContributors(session.clientId, lifetime)
      val editorId = BackendEditorHost.getInstance(session).bindEditor(lifetime, textEditor.editor)
      val model = RdEditorModel(BackendDocumentHost.getInstance(session).bindDocument(textEditor.editor.document))
      session.solution.editors[editorId] = model
      lifetime.onTermination { session.solution.editors.remove(editorId) }
      model.markupExtensions.adviseAdded(lifetime) { contributor.bindExtensions(lifetime, listOf(it)) }
    }
    if (composite.allEditors.any { it is DiffFileEditor }) {
      session.solution.diffEditors[fileId] = RdDiffEditorModel(getDiffEditorTabName(composite.file.name))
      lifetime.onTermination { session.solution.diffEditors.remove(fileId) }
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
