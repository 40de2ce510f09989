// Stand-in for the host IDE platform: virtual files, backed by the local file system.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  open val presentableUrl: String get() = path
  open val canonicalPath: String? get() = path
  open val isValid: Boolean get() = true
  open val isDirectory: Boolean get() = false
  open val isWritable: Boolean get() = true
  abstract fun contentsToByteArray(): ByteArray
  override fun toString(): String = "file://$path"
}

class LocalVirtualFile internal constructor(val nioPath: Path) : VirtualFile() {
  override val name: String get() = nioPath.fileName?.toString() ?: ""
  override val path: String get() = nioPath.toString().replace('\\', '/')
  /**
   * Checked on disk at each call here; on the platform a file stays valid until a refresh finds it
   * deleted.
   */
  override val isValid: Boolean get() = Files.exists(nioPath)
  override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  override val isWritable: Boolean get() = Files.isWritable(nioPath)
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)
}

class LocalFileSystem private constructor() {
  private val files = ConcurrentHashMap<Path, LocalVirtualFile>()

  /** The one virtual file of an existing path, or null. */
  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.computeIfAbsent(normalized) { LocalVirtualFile(it) }
  }

  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Paths.get(path))

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}
