// Stand-in for the host IDE platform: a component a popup shows in its toolbar.
package com.intellij.ui

import javax.swing.JComponent

interface ActiveComponent {
  fun getComponent(): JComponent
}
