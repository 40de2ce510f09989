package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.util.Key

/** Files that stand for a path on a guest's machine keep that path under [ORIGINAL_PATH]. */
object RemotePathVfsManager {
  val ORIGINAL_PATH = Key.create<String>("RemotePathVfsManager.ORIGINAL_PATH")
}
