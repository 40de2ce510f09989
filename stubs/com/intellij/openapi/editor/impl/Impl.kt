// Stand-in for the host IDE platform: the document and editor implementations.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CaretEvent
import com.intellij.openapi.editor.CaretListener
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentEvent
import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.VisibleAreaListener
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

open class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val content = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  var isWriteThreadOnly: Boolean = true

  override val text: String get() = synchronized(content) { content.toString() }

  @Volatile
  final override var modificationStamp: Long = 0
    private set

  /**
   * Writes need no write action or command here, and isWriteThreadOnly is never read; the
   * platform's document asserts write access before any change.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    for (guard in DocumentWriteAccessGuard.EP_NAME.extensionList) {
      val result = guard.isWritable(this)
      if (!result.isSuccess) throw ReadOnlyModificationException(this, result.failureReason)
    }
    val event = DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString())
    listeners.forEach { it.beforeDocumentChange(event) }
    synchronized(content) { content.replace(startOffset, endOffset, s.toString()) }
    modificationStamp++
    listeners.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun toString() = "DocumentImpl[${textLength}]"
}

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor {
  /**
   * An empty panel with no view of the text, unlike the platform's editor component.
   */
  override val component: JComponent = JPanel()
  val disposable: Disposable = Disposable { disposed = true }

  private var disposed = false

  override fun isDisposed(): Boolean = disposed

  override val caretModel: CaretModel = object : CaretModel {
    private val listeners = CopyOnWriteArrayList<CaretListener>()

    override var offset: Int = 0
      set(value) {
        val old = field
        field = value.coerceIn(0, document.textLength)
        if (field != old) listeners.forEach { it.caretPositionChanged(CaretEvent(this@EditorImpl, old, field)) }
      }

    override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
      listeners.add(listener)
      Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
  }

  override val scrollingModel: ScrollingModel = object : ScrollingModel {
    private val listeners = CopyOnWriteArrayList<VisibleAreaListener>()

    override var verticalScrollOffset: Int = 0

    override fun scrollVertically(scrollOffset: Int) {
      if (scrollOffset == verticalScrollOffset) return
      verticalScrollOffset = scrollOffset
      listeners.forEach { it.visibleAreaChanged(this@EditorImpl) }
    }

    override fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable) {
      listeners.add(listener)
      Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
  }

  fun release() = Disposer.dispose(disposable)
}
