// Stand-in for the host IDE platform: the "do not ask again" option of a message box.
package com.intellij.openapi.ui

interface DoNotAskOption {
  fun isToBeShown(): Boolean
}
