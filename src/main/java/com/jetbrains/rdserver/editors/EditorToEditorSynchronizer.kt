/*
 * Mirrors a leading editor into a follower. install adds caret and visible-area listeners on the
 * leader that move the follower, then copies the leader's current state once. The listeners are
 * removed when [lifetime] ends.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** Keeps the follower's editor on the leader's caret and scroll position while [lifetime] lives. */
class EditorToEditorSynchronizer(
  private val lead: EditorImpl,
  private val follower: EditorImpl,
  private val lifetime: Lifetime
) {
  fun install() {
    // The nested disposable is disposed when the lifetime ends, which removes both listeners.
    val disposable = lifetime.createNestedDisposable()
    lead.caretModel.addCaretListener({ follower.caretModel.moveToOffset(it.newOffset) }, disposable)
    // Only the vertical scroll offset is followed.
    lead.scrollingModel.addVisibleAreaListener({ follower.scrollingModel.scrollVertically(it.scrollingModel.verticalScrollOffset) }, disposable)
    // The listeners only see later changes, so the current state is copied now. For example, a
    // leader at offset 120 puts the follower at 120 at once.
    follower.caretModel.moveToOffset(lead.caretModel.offset)
    follower.scrollingModel.scrollVertically(lead.scrollingModel.verticalScrollOffset)
  }

  /**
   * Shows both documents with their caret and scroll positions, and whether the lifetime is still
   * alive.
   */
  fun dump(): String =
    "${lead.document} -> ${follower.document}: caret ${lead.caretModel.offset} -> ${follower.caretModel.offset}, " +
    "scroll ${lead.scrollingModel.verticalScrollOffset} -> ${follower.scrollingModel.verticalScrollOffset}, alive ${lifetime.isAlive}"
}
