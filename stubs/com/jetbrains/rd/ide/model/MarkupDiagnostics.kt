// Stand-in for the host IDE platform: the markup extension a guest asks the host's markup state with.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty

class MarkupDiagnostics(name: String) : MarkupModelExtension(name) {
  val isDebugMode = OptProperty<Boolean>()
  val dumpAllHighlighters = RdCall<Int, HighlighterList>()
  val dumpMarkupInfo = RdCall<Int, MarkupDumpInfo>()
}
