// Stand-in for the host IDE platform: the usage view's texts; a key it doesn't hold gives the key back.
package com.intellij.usageView

object UsageViewBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = key
}
