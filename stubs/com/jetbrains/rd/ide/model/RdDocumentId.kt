// Stand-in for the host IDE platform: protocol ids of documents, of a file's document or of one without a file.
package com.jetbrains.rd.ide.model

abstract class RdDocumentId

data class RdDocumentIdWithFileId(val fileId: Int) : RdDocumentId()

data class RdDocumentIdWithoutFile(val index: Int) : RdDocumentId()
