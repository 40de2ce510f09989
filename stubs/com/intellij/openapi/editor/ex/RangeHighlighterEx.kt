// Stand-in for the host IDE platform: a highlighter of a document's markup, with its id; made with a fresh id.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.markup.RangeHighlighter
import java.util.concurrent.atomic.AtomicLong

class RangeHighlighterEx(override val startOffset: Int, override val endOffset: Int) : RangeHighlighter, RangeMarkerEx {
  override val id: Long = lastId.incrementAndGet()
  override var isValid: Boolean = true

  private companion object {
    val lastId = AtomicLong()
  }
}
