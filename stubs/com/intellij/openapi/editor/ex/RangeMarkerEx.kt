// Stand-in for the host IDE platform: a range marker with the id the markup knows it by.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.RangeMarker

interface RangeMarkerEx : RangeMarker {
  val id: Long
}
