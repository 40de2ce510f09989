// Stand-in for the host IDE platform: the extensions asked before each write to a document; one that fails
// refuses the write.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName

abstract class DocumentWriteAccessGuard {
  abstract fun isWritable(document: Document): Result

  class Result(val isSuccess: Boolean, val failureReason: String?)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<DocumentWriteAccessGuard>("com.intellij.documentWriteAccessGuard")

    @JvmStatic fun success(): Result = Result(true, null)

    @JvmStatic fun fail(failureReason: String): Result = Result(false, failureReason)
  }
}
