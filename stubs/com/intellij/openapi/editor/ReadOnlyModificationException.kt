// Stand-in for the host IDE platform: thrown when a write to a document is refused.
package com.intellij.openapi.editor

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)
