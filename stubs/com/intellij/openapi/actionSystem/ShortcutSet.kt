// Stand-in for the host IDE platform: a set of shortcuts.
package com.intellij.openapi.actionSystem

interface ShortcutSet {
  val shortcuts: Array<Shortcut>
}

class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
  override val shortcuts: Array<Shortcut> = arrayOf(*shortcuts)
}
