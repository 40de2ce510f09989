package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import java.util.concurrent.CopyOnWriteArrayList

class GuestFileEditorManager(private val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
  private val composites = CopyOnWriteArrayList<EditorComposite>()
  @Volatile
  private var selectedComposite: EditorComposite? = null

  fun getSession(): GuestProjectSession = session

  override fun openFile(file: VirtualFile,
                        providers: List<FileEditorProvider>): EditorComposite? {
    application.assertIsDispatchThread()
    val bf = BackendVirtualFileSystemHost.getInstance(session).bindFile(file, false, true)
    if (bf == null) {
      logger.warn("Opening file with bindFile === null: ${file.presentableUrl} / ${file.getUserData(RemotePathVfsManager.ORIGINAL_PATH)}")
      return null
    }

    return registerComposite(file, providers)
  }

  override fun getSelectedComposite(): EditorComposite? = selectedComposite

  override fun setSelectedComposite(composite: EditorComposite?) {
    selectedComposite = composite
    composite?.let {
      BackendFileEditorHost.getInstance(getSession()).setSelectedComposite(composite)
    }
  }

  override fun getComposite(file: VirtualFile): EditorComposite? {
    val bf = BackendVirtualFileSystemHost.getInstance(session).bindFile(file, false, false) ?: return null
    return composites.find { it.file == file && it.getRdFileId() == bf }
  }

  override fun getAllComposites(): List<EditorComposite> {
    return composites
  }

  internal fun registerComposite(file: VirtualFile, providers: List<FileEditorProvider>): EditorComposite? {
    application.assertIsDispatchThread()
    val id = BackendVirtualFileSystemHost.getInstance(session).bindFile(file, true, true) ?: return null
    val editorsWithProviders = ArrayList<FileEditorWithProvider>()

    for (provider in providers) {
      runCatching {
        if (!provider.accept(session.project, file)) {
          return@runCatching
        }
        BackendFileEditorModelCreator.EP.findFirstSafe { bec -> bec.accept(getSession(), file, provider) }
          ?: return@runCatching
        val editor = provider.createEditor(session.project, file)
        editorsWithProviders.add(FileEditorWithProvider(editor, provider))
      }.getOrLogException(logger)
    }

    // either no provider accepted the file or no backend model creator accepted it
    if (editorsWithProviders.isEmpty()) {
      return null
    }
    logger.info("Opening file ${file.presentableUrl} for client${session.clientId}")
    val composite = createComposite(file, editorsWithProviders)
    composites.add(composite)
    BackendFileEditorHost.getInstance(session).bindComposite(id, composite)
    setSelectedComposite(composite)
    return composite
  }

  fun createComposite(file: VirtualFile, providers: List<FileEditorWithProvider>): EditorComposite {
    val manager = FileEditorManagerEx.getInstanceEx(session.project)
    return BackendEditorComposite(
      file, providers, manager
    )
  }

  override fun getSelectedEditor(file: VirtualFile): FileEditor? {
    return getSelectedEditorWithProvider(file)?.fileEditor
  }

  override fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider? {
    return getComposite(file)?.selectedWithProvider
  }

  override fun getAllEditors(file: VirtualFile): Array<FileEditor> {
    return getComposite(file)?.allEditors?.toTypedArray() ?: FileEditor.EMPTY_ARRAY
  }

  override fun openFileEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> =
    EditorSessionManager.getInstance(session).openFileEditor(descriptor, focusEditor)

  companion object {
    val logger = Logger.getInstance(GuestFileEditorManager::class.java)
    private const val NOTIFICATION_GROUP_ID = "rider.cwm.noTrust.fileOpen"
  }
}
