// Stand-in for the host IDE platform: a virtual file held in memory.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

open class LightVirtualFile(override val name: String = "", var content: CharSequence = "") : VirtualFile() {
  override val path: String get() = "/$name"
  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray()
}
