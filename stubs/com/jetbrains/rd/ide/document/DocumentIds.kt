// Stand-in for the host IDE platform: what a protocol document id stands for.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId

/** A document of a file of the host's file system. */
fun RdDocumentId.isLocalFile(): Boolean = this is RdDocumentIdWithFileId
