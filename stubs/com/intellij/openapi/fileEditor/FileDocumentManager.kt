// Stand-in for the host IDE platform: the document of each file, read on first request.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val files = ConcurrentHashMap<Document, VirtualFile>()

  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory) return null
    // Any non-directory file is decoded with the default charset here; the platform uses the
    // file's charset and gives no document for binary files.
    return documents.computeIfAbsent(file) { DocumentImpl(String(it.contentsToByteArray())).also { doc -> files[doc] = it } }
  }

  fun getFile(document: Document): VirtualFile? = files[document]

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
