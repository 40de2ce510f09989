package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.markup.RangeHighlighter
import java.util.concurrent.CopyOnWriteArrayList

/** The highlighters of a document that its contributor brings to the guest. */
class BackendMarkupStorage {
  private val registered = CopyOnWriteArrayList<RangeHighlighter>()

  val allRegistered: List<RangeHighlighter> get() = registered.toList()

  fun register(highlighter: RangeHighlighter) {
    registered.addIfAbsent(highlighter)
  }

  fun unregister(highlighter: RangeHighlighter) {
    registered.remove(highlighter)
  }
}
