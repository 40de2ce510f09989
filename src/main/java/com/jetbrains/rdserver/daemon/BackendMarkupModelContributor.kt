package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** Brings the markup of a document to one guest; its synchronization can be suppressed meanwhile. */
class BackendMarkupModelContributor(val document: Document, val clientId: ClientId) {
  val suppressor = MarkupSynchronizationSuppressor()
  val storage = BackendMarkupStorage()
  private val extensions = CopyOnWriteArrayList<MarkupModelExtension>()

  /** Binds the protocol extensions of the guest's markup model while [lifetime] lives; their handlers serve them. */
  fun bindExtensions(lifetime: Lifetime, extensions: List<MarkupModelExtension>) {
    if (!lifetime.onTerminationIfAlive { this.extensions.removeAll(extensions) }) return
    this.extensions.addAll(extensions)
    BackendProtocolMarkupModelExtensionHandler.EP_NAME.extensionList.forEach { it.consume(lifetime, extensions, this) }
  }

  /** The bound extension named by [key]. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getExtension(key: Key<T>): T? = extensions.firstOrNull { it.name == key.toString() } as T?

  fun currentDocumentVersion(): Long = document.modificationStamp

  /** The highlighter as the guest gets it at [version]; null once it is no longer valid. */
  fun createModel(highlighter: RangeMarkerEx, version: Long): HighlighterModel? =
    if (highlighter.isValid) HighlighterModel(highlighter.id, highlighter.startOffset, highlighter.endOffset, version) else null
}
