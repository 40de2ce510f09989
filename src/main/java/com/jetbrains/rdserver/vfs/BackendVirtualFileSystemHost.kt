package com.jetbrains.rdserver.vfs

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Gives each file a guest works with a protocol id that stays the same for the guest's session. */
class BackendVirtualFileSystemHost(private val session: GuestProjectSession) {
  private val fileIds = ConcurrentHashMap<VirtualFile, Int>()
  private val lastId = AtomicInteger()

  /**
   * The file's id. A file not bound yet gets a new one only when [create] is set (an opened file, [open], is
   * bound like any other); null when it gets none or can't be bound (it no longer exists).
   */
  fun bindFile(file: VirtualFile, open: Boolean = false, create: Boolean = true): Int? {
    fileIds[file]?.let { return it }
    if (!create || !file.isValid) return null
    return fileIds.computeIfAbsent(file) { lastId.incrementAndGet() }
  }

  companion object {
    fun getInstance(session: GuestProjectSession): BackendVirtualFileSystemHost =
      session.getService(BackendVirtualFileSystemHost::class.java)
  }
}
