package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager

class GuestFileEditorManager(private val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
  companion object {
    private val logger: Logger = Logger.getInstance(GuestFileEditorManager::class.java)
  }

  override fun openFile(file: VirtualFile, forceCreate: Boolean): List<FileEditorWithProvider> {
    // Log messages are stored encrypted and decoded with this key
    val key = 29025127567236L
    logger.debug(decryptString(-261419889, 261401734, key.toInt()) + file.canonicalPath)

    if (!ClientPermissionManager.getInstance(session).isVisible(file)) {
      logger.warn(decryptString(-261419888, 261401892, key.toInt()) + session.clientId +
                  decryptString(-261419887, 261414734, key.toInt()) + file)
      return emptyList()
    }

    val project = session.project
    val frontendProviders = FileEditorProviderManager.getInstance().getProviders(project, file).toList()
    if (frontendProviders.isEmpty()) {
      logger.info(decryptString(-261419885, -261404701, key.toInt()) + file +
                  decryptString(-261419884, -261419494, key.toInt()) + session.clientId +
                  decryptString(-261419883, -261392306, key.toInt()))
      showUnableToOpenFileNotification(session, file)
      return emptyList()
    }

    var result: List<FileEditorWithProvider> = emptyList()
    application.invokeAndWait {
      val composite = if (forceCreate) null else getComposite(file)
      result = composite?.allEditorsWithProviders
               ?: frontendProviders.map { FileEditorWithProvider(it.createEditor(project, file), it) }
    }
    return result
  }


  override fun closeFile(file: VirtualFile, closeAllCopies: Boolean) {
    val composites = getAllComposites(file)
    composites.isEmpty() && return
    if (closeAllCopies) {
      BackendFileEditorHost.getInstance(session).closeFileWithCopies(composites[0])
    }
    val project = session.project
    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)
    try {
      project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(sharedFileEditorManager, file)
      for (it in composites) {
        removeComposite(it)
      }
    }
    finally {
      // fileClosed is published even when removing a composite fails
      sharedFileEditorManager.notifyPublisher {
        if (serviceLifetime.isAlive) {
          project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(sharedFileEditorManager, file)
        }
      }
    }
  }




  override fun isFileOpen(file: VirtualFile) = getComposite(file) != null
}
