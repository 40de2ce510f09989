// Stand-in for the host IDE platform: the common button texts.
package com.intellij

object CommonBundle {
  @JvmStatic fun getOkButtonText(): String = "OK"
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
  @JvmStatic fun getYesButtonText(): String = "Yes"
  @JvmStatic fun getNoButtonText(): String = "No"
}
