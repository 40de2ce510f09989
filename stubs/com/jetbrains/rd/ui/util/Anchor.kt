// Stand-in for the host IDE platform: the edges a popup is anchored to, and a shortcut's text.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeComponentPosition

enum class Anchor(val value: Int) {
  Start(0), End(1);

  companion object {
    fun toPosition(horizontal: Anchor, vertical: Anchor): BeComponentPosition = when (vertical) {
      Start -> if (horizontal == Start) BeComponentPosition.TOP_LEFT else BeComponentPosition.TOP_RIGHT
      End -> if (horizontal == Start) BeComponentPosition.BOTTOM_LEFT else BeComponentPosition.BOTTOM_RIGHT
    }
  }
}

fun ShortcutSet.getStringPresentation(): String = shortcuts.joinToString(", ")
