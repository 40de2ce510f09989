package com.jetbrains.rdserver.vfs

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The files of a guest's session, each bound once to the id the protocol knows it by. */
class BackendVirtualFileSystemHost {
  companion object {
    fun getInstance(session: GuestProjectSession): BackendVirtualFileSystemHost = session.getService(BackendVirtualFileSystemHost::class.java)
  }

  private val nextId = AtomicInteger()
  private val ids = ConcurrentHashMap<VirtualFile, Int>()
  private val files = ConcurrentHashMap<Int, VirtualFile>()

  fun bindFile(file: VirtualFile): Int? = bindFile(file, false, true)

  /** The file's id; a new one when it has none and [create] is set, else null (also for a file that is gone). */
  fun bindFile(file: VirtualFile, notify: Boolean, create: Boolean): Int? {
    if (!create || !file.isValid) return ids[file]
    return ids.computeIfAbsent(file) { nextId.incrementAndGet().also { id -> files[id] = file } }
  }

  fun findFile(fileId: Int): VirtualFile? = files[fileId]
}
