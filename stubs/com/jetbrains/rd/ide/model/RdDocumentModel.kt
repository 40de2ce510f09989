// Stand-in for the host IDE platform: the protocol model of one document: its text as sent, and its extensions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

interface RdDocumentModelExtension

class RdDocumentModel(
  text: String?,
  val extensions: List<RdDocumentModelExtension>,
  val isWriteThreadOnly: Boolean
) {
  val text = Property(text)
}
