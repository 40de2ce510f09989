// Stand-in for the host IDE platform: the protocol model of one document: its text as sent, its extensions, and the
// changes the guest's client sends.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

interface RdDocumentModelExtension

class RdDocumentModel(
  text: String?,
  val extensions: List<RdDocumentModelExtension>,
  val isWriteThreadOnly: Boolean
) {
  val text = Property(text)
  val change = Signal<RdDocumentChangeBase>()
}
