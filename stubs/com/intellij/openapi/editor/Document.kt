// Stand-in for the host IDE platform: documents and editors.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence)

interface DocumentListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence get() = text
  val textLength: Int get() = text.length
  val modificationStamp: Long
  fun setText(text: CharSequence) = replaceString(0, textLength, text)
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
}

class CaretEvent(val editor: Editor, val oldOffset: Int, val newOffset: Int)

fun interface CaretListener {
  fun caretPositionChanged(event: CaretEvent)
}

interface CaretModel {
  var offset: Int
  fun moveToOffset(offset: Int) {
    this.offset = offset
  }
  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
}

/**
 * On the platform this listener gets a visible-area event, not the editor itself.
 */
fun interface VisibleAreaListener {
  fun visibleAreaChanged(editor: Editor)
}

interface ScrollingModel {
  val verticalScrollOffset: Int
  fun scrollVertically(scrollOffset: Int)
  fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable)
}

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val component: JComponent
  /**
   * Defaults to the outer component here; on the platform the content component is a separate
   * component inside the editor.
   */
  val contentComponent: JComponent get() = component
  val caretModel: CaretModel
  val scrollingModel: ScrollingModel
  fun isDisposed(): Boolean
}
