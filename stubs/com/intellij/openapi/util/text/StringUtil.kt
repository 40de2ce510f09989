// Stand-in for the host IDE platform: string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** [text] cut to [maxLength] characters: its start, an ellipsis and its last [suffixLength] characters. */
  @JvmStatic
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    return text.substring(0, maxLength - suffixLength - 1) + "\u2026" + text.substring(text.length - suffixLength)
  }
}
