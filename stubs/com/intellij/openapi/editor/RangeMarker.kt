// Stand-in for the host IDE platform: a range of a document that follows its edits.
package com.intellij.openapi.editor

interface RangeMarker {
  val startOffset: Int
  val endOffset: Int
  val isValid: Boolean
}
