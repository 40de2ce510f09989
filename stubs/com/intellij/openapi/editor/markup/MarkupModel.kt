// Stand-in for the host IDE platform: the markup model of a document, one per document: the highlighters the
// host adds and removes, and the listeners told of each.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

interface MarkupModelListener {
  fun afterAdded(highlighter: RangeHighlighterEx) {}
  fun beforeRemoved(highlighter: RangeHighlighterEx) {}
}

class MarkupModel private constructor() {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighterEx>()
  private val listeners = CopyOnWriteArrayList<MarkupModelListener>()

  val allHighlighters: List<RangeHighlighterEx> get() = highlighters.toList()

  /**
   * This takes only offsets, while the platform's method also takes a layer, text attributes and a
   * target area, which highlighters here do not carry.
   */
  fun addRangeHighlighter(startOffset: Int, endOffset: Int): RangeHighlighterEx =
    RangeHighlighterEx(startOffset, endOffset).also { added -> highlighters.add(added); listeners.forEach { it.afterAdded(added) } }

  fun removeHighlighter(highlighter: RangeHighlighterEx) {
    listeners.forEach { it.beforeRemoved(highlighter) }
    highlighters.remove(highlighter)
  }

  fun addMarkupModelListener(parent: Disposable, listener: MarkupModelListener) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }

  companion object {
    private val KEY = Key<MarkupModel>("DocumentMarkupModel")

    fun forDocument(document: Document): MarkupModel =
      synchronized(document) { KEY.get(document) ?: MarkupModel().also { KEY.set(document, it) } }
  }
}
