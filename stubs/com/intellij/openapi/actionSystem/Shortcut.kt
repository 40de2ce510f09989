// Stand-in for the host IDE platform: a shortcut and a keyboard shortcut.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

abstract class Shortcut

class KeyboardShortcut(val firstKeyStroke: KeyStroke) : Shortcut() {
  override fun toString() = firstKeyStroke.toString()
}
