/*
 * Tracks the editor composites that one guest session has open on the backend and answers the
 * platform's file editor queries for that guest from them. Opening a file binds it in the backend
 * virtual file system and builds a composite from every provider that accepts the file and has a
 * matching backend model creator. The composite is stored in a copy-on-write list, handed to the
 * backend file editor host and made the single selected composite. Queries read that list and the
 * selected field, and closing removes and disposes composites between the beforeFileClosed and
 * fileClosed events. Most query methods first get a boolean from a lazily linked call site, which
 * the companion links through one bootstrap handle and caches in a shared cell array. When that
 * boolean is true they return early or stop their loop.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.model.BootstrapFactory
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.BackendNotificationsHost
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReferenceArray

// Each lookup is gated by a checkFlag call, and its failures pass through the matching wrapFailure calls in turn.
class GuestFileEditorManager(val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
  /**
   * Holds every composite opened for this session in opening order. A file can appear in several
   * composites when it is opened with forceCreate, so lookups by file take the first match. The
   * copy-on-write list lets queries and dispose iterate while composites are added or removed.
   */
  private val composites = CopyOnWriteArrayList<EditorComposite>()
  /**
   * At most one composite is selected. It is written by setSelectedComposite, removeComposite and
   * dispose, and it is volatile so a reader on any thread sees the latest write.
   */
  @Volatile
  internal var selectedComposite: EditorComposite? = null

  /**
   * Binds the file with (false, true) only to check that the backend knows it. A null binding is
   * logged together with the file's original-path user data and yields null without creating
   * anything. Otherwise registerComposite binds again with (true, true) and builds the composite.
   */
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

  /**
   * Selecting the already selected composite, including null when nothing is selected, does
   * nothing. The backend host is told only when a non-null composite is selected, so clearing the
   * selection here does not reach the host.
   */
  override fun setSelectedComposite(composite: EditorComposite?) {
    if (composite == selectedComposite) return
    // The old editor is read from the field before it is overwritten, so listeners run while
    // selectedComposite still holds the previous composite. If both composites show the same
    // selected editor, changeSelection publishes nothing but the field still changes.
    changeSelection(selectedComposite?.selectedWithProvider, composite?.selectedWithProvider)
    selectedComposite = composite
    composite?.let {
      BackendFileEditorHost.getInstance(session).setSelectedComposite(composite)
    }
  }

  /**
   * Always builds a new composite, even when one for the file is already open. An editor is
   * created for a provider only when the provider accepts the file and some backend model creator
   * accepts the session, file and provider. An exception from a provider is logged and only that
   * provider is skipped. For example, with three providers where the second throws in
   * createEditor, the composite holds the editors of the first and third.
   */
  internal fun registerComposite(file: VirtualFile, providers: List<FileEditorProvider>): EditorComposite? {
    application.assertIsDispatchThread()
    // A null binding aborts before any editor is created. The returned id is used later to bind
    // the composite on the backend host.
    val id = BackendVirtualFileSystemHost.getInstance(session).bindFile(file, true, true) ?: return null
    val editorsWithProviders = ArrayList<FileEditorWithProvider>()

    for (provider in providers) {
      runCatching {
        if (!provider.accept(session.project, file)) {
          return@runCatching
        }
        // Only the existence of a matching creator matters here; the creator itself is not used
        // further.
        BackendFileEditorModelCreator.EP.findFirstSafe { bec -> bec.accept(session, file, provider) }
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
    // The composite is added to the list and bound to the backend id before it is selected, so the
    // host already knows the composite when setSelectedComposite forwards it.
    val composite = createComposite(file, editorsWithProviders)
    composites.add(composite)
    BackendFileEditorHost.getInstance(session).bindComposite(id, composite)
    setSelectedComposite(composite)
    return composite
  }

  /**
   * Wraps the editors in a backend composite tied to the project's shared file editor manager. It
   * neither registers nor selects the composite; registerComposite does both.
   */
  fun createComposite(file: VirtualFile, providers: List<FileEditorWithProvider>): EditorComposite {
    val manager = FileEditorManagerEx.getInstanceEx(session.project)
    return BackendEditorComposite(
      file, providers, manager
    )
  }

  /**
   * Resolves the composite through getComposite(file), so the flag and first-match rules there
   * apply to this method and the two that follow.
   */
  override fun getSelectedEditor(file: VirtualFile): FileEditor? {
    return getSelectedEditorWithProvider(file)?.fileEditor
  }

  override fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider? {
    return getComposite(file)?.selectedWithProvider
  }

  /**
   * Returns the shared empty array when no composite is found for the file.
   */
  override fun getAllEditors(file: VirtualFile): Array<FileEditor> {
    return getComposite(file)?.allEditors?.toTypedArray() ?: FileEditor.EMPTY_ARRAY
  }

  /**
   * Delegates to the session's editor session manager and does not read this manager's list
   * directly.
   */
  override fun openFileEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> =
    EditorSessionManager.getInstance(session).openFileEditor(descriptor, focusEditor)


  /**
   * Follows the selected composite to its selected editor. It returns null when the flag is true,
   * when nothing is selected, or when the composite has no selected editor. A RuntimeException at
   * an inner level is handed to that level's failure site, and the throwable it returns is thrown
   * to the next outer level. Anything else that escapes goes through rethrow unchanged.
   */
  override fun getSelectedEditor(): FileEditor? {
    try {
      val seed = 123623370981153L
      val flag = checkFlag16(-478847371804066910L, seed)
      try {
        try {
          val selectedWithProvider = try {
            val selected = try {
              if (flag) return null
              selectedComposite ?: return null
            } catch (e: RuntimeException) {
              throw wrapFailure17(e, -444541974603322164L, seed)
            }
            selected.selectedWithProvider ?: return null
          } catch (e: RuntimeException) {
            throw wrapFailure18(e, -444541974603322164L, seed)
          }
          return selectedWithProvider.fileEditor
        } catch (e: RuntimeException) {
          throw wrapFailure(19, e, -444541974603322164L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure(20, e, -444541974603322164L, seed)
      }
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Gives the selected composite's selected editor together with its provider. It returns null
   * when the flag is true or nothing is selected.
   */
  override fun getSelectedEditorWithProvider(): FileEditorWithProvider? {
    try {
      val seed = 68805401489309L
      val flag = checkFlag(21, -6205581691695655520L, seed)
      try {
        val selected = try {
          if (flag) return null
          selectedComposite ?: return null
        } catch (e: RuntimeException) {
          throw wrapFailure(22, e, -6239484848585835408L, seed)
        }
        return selected.selectedWithProvider
      } catch (e: RuntimeException) {
        throw wrapFailure(23, e, -6239484848585835408L, seed)
      }
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * The list holds at most one element, the editor from getSelectedEditor. It is empty when the
   * flag is true or nothing is selected.
   */
  override fun getSelectedEditors(): List<FileEditor> {
    try {
      val seed = 49159209415491L
      val flag = checkFlag(24, -774818741335275138L, seed)
      val editor = try {
        if (!flag) getSelectedEditor() else null
      } catch (e: RuntimeException) {
        throw wrapFailure(25, e, -741132721590460242L, seed)
      }
      if (editor != null) {
        try {
          try {
            return listOf(editor)
          } catch (e: RuntimeException) {
            throw wrapFailure(26, e, -741132721590460242L, seed)
          }
        } catch (e: RuntimeException) {
          throw wrapFailure(27, e, -741132721590460242L, seed)
        }
      }
      return emptyList()
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Yields the Editor only when the selected file editor is a TextEditor. Any other selected
   * editor, no selection, or a true flag gives null.
   */
  override fun getSelectedTextEditor(): Editor? {
    try {
      val seed = 127910408936423L
      val flag = checkFlag(28, -2478366738539912742L, seed)
      val textEditor = try {
        try {
          if (!flag) getSelectedEditor() as? TextEditor else null
        } catch (e: RuntimeException) {
          throw wrapFailure(29, e, -2516756449969534966L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure(30, e, -2516756449969534966L, seed)
      }
      try {
        return textEditor?.editor
      } catch (e: RuntimeException) {
        throw wrapFailure(31, e, -2516756449969534966L, seed)
      }
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Copies the editors of every composite for the file, in opening order. A true flag stops the
   * loop before the first add, so the list is then empty.
   */
  override fun getEditors(file: VirtualFile): List<FileEditor> {
    try {
      val seed = 113013518237189L
      val flag = checkFlag(32, -540752478082549114L, seed)
      val editorsWithProviders = getEditorsWithProviders(file)
      // Presized to the number of pairs, because each pair contributes exactly one editor.
      val editors = ArrayList<FileEditor>(editorsWithProviders.size)
      for (editorWithProvider in editorsWithProviders) {
        val fileEditor = editorWithProvider.fileEditor
        try {
          if (flag) break
          editors.add(fileEditor)
        } catch (e: RuntimeException) {
          throw wrapFailure(33, e, -508698075607093784L, seed)
        }
      }
      return editors
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * The selected composite's file is read only when the flag is true; otherwise currentFile stays
   * null. Because file is non-null, the comparison then fails and the method returns the first
   * composite for the file in opening order, or null. With the flag true and a selected composite
   * showing the file, the selected composite wins over earlier copies.
   */
  override fun getComposite(file: VirtualFile): EditorComposite? {
    try {
      val seed = 77993514384460L
      val flag = checkFlag(34, 4192886640389883505L, seed)
      val currentFile = try {
        val selected = try {
          if (flag) selectedComposite else null
        } catch (e: RuntimeException) {
          throw wrapFailure(35, e, 4231586969959821217L, seed)
        }
        selected?.file
      } catch (e: RuntimeException) {
        throw wrapFailure(36, e, 4231586969959821217L, seed)
      }
      try {
        // Returns the field rather than the local read above, so a selection change between the
        // two reads is returned as it stands.
        if (currentFile == file) return selectedComposite
      } catch (e: RuntimeException) {
        throw wrapFailure(37, e, 4231586969959821217L, seed)
      }
      return getAllComposites(file).firstOrNull()
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * First tests the selected composite. With the flag false, that composite matches when its file
   * equals the editor's file and the editor is among its editors. With the flag true, a file match
   * alone is enough. For example, if composite A shows file F with editors e1 and e2,
   * getComposite(e2) returns A, while an editor of another file skips to the scan. The scan
   * returns the first composite containing the editor, or null.
   */
  override fun getComposite(editor: FileEditor): EditorComposite? {
    try {
      val seed = 67121301030829L
      val flag = checkFlag(38, 132442491846640430L, seed)
      val selected = selectedComposite
      val checkSelected = try {
        flag || selected != null
      } catch (e: RuntimeException) {
        throw wrapFailure(39, e, 97080319497622592L, seed)
      }
      if (checkSelected) {
        var sameFile = false
        val isSelected = try {
          val selectedEditors = try {
            sameFile = try {
              selected!!.file == editor.file
            } catch (e: RuntimeException) {
              throw wrapFailure(40, e, 97080319497622592L, seed)
            }
            if (flag || !sameFile) null else selected!!.allEditors
          } catch (e: RuntimeException) {
            throw wrapFailure(41, e, 97080319497622592L, seed)
          }
          // When there is no editor list, flag && sameFile decides, which is true only when the
          // flag is set and the files match.
          if (selectedEditors != null) editor in selectedEditors else flag && sameFile
        } catch (e: RuntimeException) {
          throw wrapFailure(42, e, 97080319497622592L, seed)
        }
        try {
          if (isSelected) return selected
        } catch (e: RuntimeException) {
          throw wrapFailure(43, e, 97080319497622592L, seed)
        }
      }
      // Scans in opening order; continue@loop moves on as soon as the editor is missing from the
      // current composite.
      loop@ for (composite in composites) {
        // While the flag is set, a matching composite is checked again and again
        do {
          if (editor !in composite.allEditors) continue@loop
        } while (flag)
        return composite
      }
      return null
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Filters in opening order by file equality, so every copy of one file is returned. A true flag
   * breaks before the first composite is added, which gives an empty list.
   */
  override fun getAllComposites(file: VirtualFile): List<EditorComposite> {
    try {
      val seed = 30106366527897L
      val flag = checkFlag(44, 5756341209222712602L, seed)
      val matching = ArrayList<EditorComposite>()
      for (composite in composites) {
        try {
          val sameFile = composite.file == file
          if (flag) break
          if (!sameFile) continue
        } catch (e: RuntimeException) {
          throw wrapFailure(45, e, 5723160758121929332L, seed)
        }
        matching.add(composite)
      }
      return matching
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Returns a copy, so the caller's list does not change when composites are later opened or
   * closed.
   */
  override fun getAllComposites(): List<EditorComposite> {
    return composites.toList()
  }


  /**
   * Concatenates the editor-provider pairs of all composites for the file in opening order. A true
   * flag stops the loop before anything is added.
   */
  override fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider> {
    try {
      val seed = 18342840117351L
      val flag = checkFlag(46, 3322717661197626596L, seed)
      val editorsWithProviders = ArrayList<FileEditorWithProvider>()
      for (composite in getAllComposites(file)) {
        val compositeEditors = composite.allEditorsWithProviders
        try {
          if (flag) break
          editorsWithProviders.addAll(compositeEditors)
        } catch (e: RuntimeException) {
          throw wrapFailure(47, e, 3355968613640076170L, seed)
        }
      }
      return editorsWithProviders
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Logs the removal, clears the selection if this composite is selected, drops it from the list
   * and disposes it. When the flag is true, the selection and the list are left as they are but
   * the composite is still disposed. The selection is cleared by a direct assignment, so no
   * selectionChanged event is published and the backend host is not told.
   */
  override fun removeComposite(composite: EditorComposite) {
    try {
      val seed = 77401501950173L
      val flag = checkFlag(48, 7396877408485680222L, seed)
      val presentableUrl = composite.file.presentableUrl
      val clientId = session.clientId
      logger.info(decryptString(1896320760 - 11043, 1896320760 - 18593, seed.toInt()) + presentableUrl
        + decryptString(1896320760 - 11044, 1896320760 - 3941, seed.toInt()) + clientId)
      val isSelected = try {
        try {
          composite == selectedComposite
        } catch (e: RuntimeException) {
          throw wrapFailure(49, e, 7361306660169528112L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure(50, e, 7361306660169528112L, seed)
      }
      if (!flag) {
        if (isSelected) {
          try {
            selectedComposite = null
          } catch (e: RuntimeException) {
            throw wrapFailure(50, e, 7361306660169528112L, seed)
          }
        }
        composites.remove(composite)
      }
      // Disposal runs last, after the composite is no longer in the list, and it runs whatever the
      // flag's value.
      Disposer.dispose(composite)
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Returns the selected composite's file, or null when the flag is true or nothing is selected.
   */
  override fun getSelectedFile(): VirtualFile? {
    try {
      val seed = 38282232550684L
      val flag = checkFlag(51, 6007876743766798113L, seed)
      try {
        val selected = try {
          if (flag) return null
          selectedComposite ?: return null
        } catch (e: RuntimeException) {
          throw wrapFailure(52, e, 6046638663210043121L, seed)
        }
        return selected.file
      } catch (e: RuntimeException) {
        throw wrapFailure(53, e, 6046638663210043121L, seed)
      }
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * The list holds at most one file, the one from getSelectedFile.
   */
  override fun getSelectedFiles(): List<VirtualFile> {
    try {
      val seed = 4743567212675L
      val flag = checkFlag(54, -8719141982767662402L, seed)
      val file = try {
        if (!flag) getSelectedFile() else null
      } catch (e: RuntimeException) {
        throw wrapFailure(55, e, -8757566878576290962L, seed)
      }
      if (file != null) {
        try {
          try {
            return listOf(file)
          } catch (e: RuntimeException) {
            throw wrapFailure(56, e, -8757566878576290962L, seed)
          }
        } catch (e: RuntimeException) {
          throw wrapFailure(57, e, -8757566878576290962L, seed)
        }
      }
      return emptyList()
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Switches which provider's editor the composite for the file shows, where the composite is
   * found by getComposite(file). Nothing happens when no composite is found or the flag is true.
   * The manager's own selected composite is not changed.
   */
  override fun setSelectedEditor(file: VirtualFile, providerId: String) {
    try {
      val seed = 7258968230055L
      val flag = checkFlag(58, 1070555277778662042L, seed)
      val composite = try {
        try {
          if (flag) return
          getComposite(file) ?: return
        } catch (e: RuntimeException) {
          throw wrapFailure(59, e, 1032130912732666698L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure(60, e, 1032130912732666698L, seed)
      }
      composite.setSelectedEditor(providerId)
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  /**
   * Opens a file on behalf of the guest. It returns an empty list without opening anything when
   * the permission manager reports the file as not visible to this client. It also returns an
   * empty list when no provider is registered for the file, and then the client is notified as
   * well. Otherwise it reuses an open composite unless forceCreate is set, or opens a new one from
   * all providers. It returns that composite's editors, which is empty if opening failed.
   */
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
    // invokeAndWait blocks until the lambda has run, so result is set before it is returned.
    // openFile(file, providers) and registerComposite require the dispatch thread.
    application.invokeAndWait {
      val composite = if (forceCreate) null else getComposite(file)
      result = composite?.allEditorsWithProviders
               ?: openFile(file, frontendProviders)?.allEditorsWithProviders.orEmpty()
    }
    return result
  }


  override fun closeFile(file: VirtualFile, closeAllCopies: Boolean) {
    // Takes a snapshot of the composites for the file that shadows the field, so removals inside
    // the loop do not affect the iteration.
    val composites = getAllComposites(file)
    // Returns early only when the list is empty, because return is evaluated only when the left
    // side is true.
    composites.isEmpty() && return
    // The backend host is given only the first copy, but every composite for the file is removed
    // below whether or not closeAllCopies is set.
    if (closeAllCopies) {
      BackendFileEditorHost.getInstance(session).closeFileWithCopies(composites[0])
    }
    val project = session.project
    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)
    try {
      // beforeFileClosed is published synchronously before any composite is removed, so listeners
      // still see the file as open.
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




  /**
   * True when getComposite(file) finds a composite, so it follows that method's flag handling.
   */
  override fun isFileOpen(file: VirtualFile) = getComposite(file) != null

  /**
   * Returns distinct files in first-open order; toSet keeps insertion order, so a file opened
   * twice appears once at its first position.
   */
  override fun getAllFiles(): List<VirtualFile> {
    return composites.map { it.file }.toSet().toList()
  }

  /**
   * Editors of every composite in opening order, so a file opened twice contributes its editors
   * twice.
   */
  override fun getAllEditors(): List<FileEditor> {
    return composites.flatMap { it.allEditors }
  }

  /**
   * Nothing is published when the old and new editors are equal, including when both are null.
   */
  fun changeSelection(oldEditorWithProvider: FileEditorWithProvider?, newEditorWithProvider: FileEditorWithProvider?) {
    if (oldEditorWithProvider == newEditorWithProvider) return

    val mgr = FileEditorManagerEx.getInstanceEx(session.project)
    // the runnable publishes selectionChanged; syncPublisher calls the listeners directly, so this returns
    // only after they have all run.
    mgr.notifyPublisher(ChangeSelectionRunnable(this, oldEditorWithProvider, newEditorWithProvider, mgr))
  }

  /**
   * Sends an information notification to this guest's client through the backend notifications
   * host. The message comes from the plugin bundle with the file's name as its argument.
   */
  fun showUnableToOpenFileNotification(session: GuestProjectSession, file: VirtualFile) {
    val notifyHost = BackendNotificationsHost.getInstance(session)
    notifyHost.notifyClient(Notification(
      decryptString(2080211970 - (-21605).toChar().code, -2080211970 - -(-16707).toChar().code, 90445501487994L.toInt()),
      "",
      CodeWithMePluginBundle.message(
        decryptString(2080211970 - (-21602).toChar().code, -2080211970 - -(-7666).toChar().code, 90445501487994L.toInt()),
        file.name
      ),
      NotificationType.INFORMATION
    ))
  }

  /**
   * Clears the selection first, so removeComposite finds nothing selected. It then removes and
   * disposes every composite; forEach walks a snapshot of the copy-on-write list, so removing
   * during the walk is allowed.
   */
  override fun dispose() {
    logger.debug(decryptString(-618650400 - 15047, -618650400 + -(-28802).toChar().code, 101523818277121L.toInt()))
    selectedComposite = null
    composites.forEach { removeComposite(it) }
  }

  // Looks up the manager registered for a guest session, or all managers of a project.
  companion object {
    /**
     * Returns the manager registered as a service of this guest session.
     */
    fun getInstance(session: GuestProjectSession): GuestFileEditorManager =
      session.getService(GuestFileEditorManager::class.java)

    /**
     * Returns every GuestFileEditorManager service the project reports.
     */
    fun getAllInstances(project: Project): List<GuestFileEditorManager> =
      project.getServices(GuestFileEditorManager::class.java, false)

    val logger = Logger.getInstance(GuestFileEditorManager::class.java)
    private const val NOTIFICATION_GROUP_ID = "rider.cwm.noTrust.fileOpen"

    /**
     * Both arrays are indexed by slot: the encoded source string and, once decoded, its cached
     * result.
     */
    private val encryptedStrings: Array<String> = emptyArray()
    private val decryptedStrings: Array<String?> = arrayOfNulls(0)

    // Decodes the string at the slot chosen by slotKey and salt once, then serves it from the cache.
    private fun decryptString(slotKey: Int, charKey: Int, salt: Int): String {
      // The slot is slotKey xor salt xor a fixed constant, masked to 16 bits. An index outside the
      // table is not decoded.
      val slot = (slotKey xor salt xor 0x304) and 0xffff
      if (slot !in encryptedStrings.indices) return ""
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot].toCharArray()
        // The low byte of the first character selects a seed from a fixed table with one entry per
        // byte value.
        val seed = when (chars[0].code and 0xff) {
          0 -> 109
          1 -> 43
          2 -> 125
          3 -> 12
          4 -> 35
          5 -> 130
          6 -> 38
          7 -> 102
          8 -> 238
          9 -> 84
          10 -> 190
          11 -> 129
          12 -> 134
          13 -> 227
          14 -> 44
          15 -> 253
          16 -> 247
          17 -> 223
          18 -> 149
          19 -> 208
          20 -> 137
          21 -> 16
          22 -> 107
          23 -> 196
          24 -> 180
          25 -> 96
          26 -> 174
          27 -> 22
          28 -> 186
          29 -> 179
          30 -> 138
          31 -> 139
          32 -> 239
          33 -> 114
          34 -> 115
          35 -> 61
          36 -> 67
          37 -> 189
          38 -> 244
          39 -> 79
          40 -> 240
          41 -> 99
          42 -> 218
          43 -> 48
          44 -> 212
          45 -> 82
          46 -> 60
          47 -> 156
          48 -> 34
          49 -> 88
          50 -> 183
          51 -> 126
          52 -> 52
          53 -> 243
          54 -> 42
          55 -> 120
          56 -> 252
          57 -> 9
          58 -> 141
          59 -> 164
          60 -> 175
          61 -> 50
          62 -> 205
          63 -> 66
          64 -> 250
          65 -> 192
          66 -> 15
          67 -> 117
          68 -> 254
          69 -> 166
          70 -> 54
          71 -> 231
          72 -> 29
          73 -> 150
          74 -> 72
          75 -> 146
          76 -> 90
          77 -> 181
          78 -> 143
          79 -> 153
          80 -> 32
          81 -> 148
          82 -> 168
          83 -> 226
          84 -> 220
          85 -> 202
          86 -> 23
          87 -> 133
          88 -> 158
          89 -> 145
          90 -> 121
          91 -> 10
          92 -> 222
          93 -> 167
          94 -> 173
          95 -> 127
          96 -> 108
          97 -> 184
          98 -> 28
          99 -> 62
          100 -> 69
          101 -> 56
          102 -> 81
          103 -> 80
          104 -> 162
          105 -> 0
          106 -> 65
          107 -> 216
          108 -> 73
          109 -> 105
          110 -> 217
          111 -> 3
          112 -> 128
          113 -> 191
          114 -> 119
          115 -> 110
          116 -> 92
          117 -> 49
          118 -> 116
          119 -> 198
          120 -> 185
          121 -> 8
          122 -> 204
          123 -> 224
          124 -> 172
          125 -> 45
          126 -> 193
          127 -> 14
          128 -> 242
          129 -> 209
          130 -> 103
          131 -> 39
          132 -> 214
          133 -> 30
          134 -> 187
          135 -> 152
          136 -> 246
          137 -> 170
          138 -> 157
          139 -> 1
          140 -> 17
          141 -> 87
          142 -> 53
          143 -> 83
          144 -> 229
          145 -> 78
          146 -> 155
          147 -> 194
          148 -> 85
          149 -> 123
          150 -> 154
          151 -> 36
          152 -> 46
          153 -> 236
          154 -> 51
          155 -> 18
          156 -> 232
          157 -> 199
          158 -> 230
          159 -> 248
          160 -> 255
          161 -> 93
          162 -> 95
          163 -> 64
          164 -> 7
          165 -> 195
          166 -> 144
          167 -> 5
          168 -> 86
          169 -> 228
          170 -> 47
          171 -> 171
          172 -> 111
          173 -> 163
          174 -> 57
          175 -> 233
          176 -> 136
          177 -> 21
          178 -> 63
          179 -> 75
          180 -> 176
          181 -> 13
          182 -> 203
          183 -> 25
          184 -> 140
          185 -> 151
          186 -> 159
          187 -> 112
          188 -> 101
          189 -> 94
          190 -> 76
          191 -> 221
          192 -> 37
          193 -> 118
          194 -> 182
          195 -> 97
          196 -> 104
          197 -> 251
          198 -> 249
          199 -> 106
          200 -> 26
          201 -> 131
          202 -> 77
          203 -> 206
          204 -> 235
          205 -> 201
          206 -> 20
          207 -> 207
          208 -> 124
          209 -> 161
          210 -> 58
          211 -> 215
          212 -> 210
          213 -> 19
          214 -> 200
          215 -> 225
          216 -> 70
          217 -> 211
          218 -> 122
          219 -> 219
          220 -> 27
          221 -> 197
          222 -> 135
          223 -> 2
          224 -> 165
          225 -> 33
          226 -> 59
          227 -> 6
          228 -> 4
          229 -> 31
          230 -> 41
          231 -> 40
          232 -> 241
          233 -> 89
          234 -> 237
          235 -> 160
          236 -> 91
          237 -> 178
          238 -> 142
          239 -> 98
          240 -> 147
          241 -> 100
          242 -> 234
          243 -> 113
          244 -> 11
          245 -> 213
          246 -> 177
          247 -> 169
          248 -> 245
          249 -> 71
          250 -> 132
          251 -> 55
          252 -> 188
          253 -> 68
          254 -> 74
          else -> 24
        }
        // Both starting keys come from charKey xor salt: the low byte and the next byte, each
        // minus the seed and wrapped into 0..255. For example, a low byte of 10 with seed 30 gives
        // -20, which becomes 236.
        val mixed = charKey xor salt
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by three within a byte and XORed with the decoded character, so each
        // output depends on all earlier characters of the same parity.
        for (position in chars.indices) {
          val current = chars[position]
          if (position % 2 == 0) {
            chars[position] = (current.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (current.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The result is interned and cached, so later calls for the same slot skip decoding. Two
        // first calls at the same time may both decode, but they store an equal string.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * Throws its argument unchanged. The declared RuntimeException return type only lets callers
     * write throw rethrow(...), which never completes.
     */
    private fun rethrow(thrown: Throwable): RuntimeException = throw thrown

    // Each call site below is linked lazily through the bootstrap handle and cached in its CallSiteLinkage cell.
    private fun callVoidSite8(flag: Boolean, first: Long, second: Long) {
      var linked = CallSiteLinkage.cells.get(8)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", voidSiteType()), null)
        }
        catch (error: LinkageError) {
          // A LinkageError from linking is handed to CallSiteLinkage.keep as the stored error instead of
          // being thrown from here.
          CallSiteLinkage.keep(8, null, error)
        }
      }
      try {
        (linked.get() as CallSite).target.invokeExact(flag, first, second)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 9, and every lazily linked site
     * reuses it. If resolution failed, get throws the stored LinkageError again on each call, so
     * later sites fail the same way.
     */
    private fun bootstrapHandle(): MethodHandle {
      var linked = CallSiteLinkage.cells.get(9)
      if (linked == null) {
        linked = try {
          // This looks up the static method "a" on BootstrapFactory with the bootstrap signature.
          // A reflective failure is wrapped through CallSiteLinkage.failure, while a LinkageError is kept
          // as it is.
          CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(BootstrapFactory::class.java, "a", bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(error))
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(9, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    /**
     * This is the standard invokedynamic bootstrap shape, taking a Lookup, a String and a
     * MethodType and returning a CallSite.
     */
    private fun bootstrapType(): MethodType {
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun voidSiteType(): MethodType {
      val parameters = arrayOf<Class<*>>(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Void.TYPE, parameters)
    }

    private fun callBooleanSite10(first: Long, second: Long): Boolean {
      var linked = CallSiteLinkage.cells.get(10)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", booleanSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(10, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Describes sites that take two longs and return a boolean. CallSiteLinkage.site compares each
     * flag site's target with this type.
     */
    private fun booleanSiteType(): MethodType {
      val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
    }

    private fun callThrowableSite11(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(11)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(11, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Describes sites that take the caught exception as an Object plus two longs and return the
     * Throwable the caller throws.
     */
    private fun throwableSiteType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Throwable::class.java, parameters)
    }

    private fun callThrowableSite12(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(12)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(12, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun callThrowableSite13(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(13)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(13, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun callThrowableSite14(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(14)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(14, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun callThrowableSite15(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(15)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(15, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Works like checkFlag, fixed to cell 16. The site is linked on the first call, and later
     * calls invoke the cached target with the two longs. A stored linkage error is thrown again on
     * every call, and anything the target throws passes out through pass unchanged.
     */
    private fun checkFlag16(first: Long, second: Long): Boolean {
      var linked = CallSiteLinkage.cells.get(16)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", booleanSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(16, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Works like wrapFailure, fixed to cell 17. It returns the throwable produced by the linked
     * target instead of throwing it.
     */
    private fun wrapFailure17(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(17)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(17, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    // The sites that have no helper of their own: each links its cell like the helpers above.
    private fun checkFlag(cell: Int, first: Long, second: Long): Boolean {
      // When two threads link the same cell together, both may build a call site, but keep stores
      // only the first outcome and both threads use it.
      val linked = CallSiteLinkage.cells.get(cell) ?: try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", booleanSiteType()), null)
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Returns, rather than throws, what the linked target produces from the caught
     * RuntimeException, so the caller's throw statement raises it. A failure while linking or
     * invoking escapes through pass.
     */
    private fun wrapFailure(cell: Int, receiver: Any?, first: Long, second: Long): Throwable {
      val linked = CallSiteLinkage.cells.get(cell) ?: try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Works like wrapFailure, fixed to cell 18, and is used by getSelectedEditor.
     */
    private fun wrapFailure18(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(18)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(18, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
  }
}

// Caches the outcome of linking a call site or constant per cell and wraps linkage failures.
private class CallSiteLinkage(
  val value: Any?,
  val error: LinkageError?
) {
  /**
   * Each cell holds either a linked value or a linkage error. get throws a stored error, so every
   * later use of a failed cell fails the same way without relinking.
   */
  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    /**
     * Has one slot per cell number, 85 in all; the cells used here run from 8 to 60, and an index
     * of 85 or more throws IndexOutOfBoundsException.
     */
    val cells = AtomicReferenceArray<CallSiteLinkage?>(85)

    /**
     * compareAndSet writes only into an empty slot, and the method then returns whatever the slot
     * holds. If threads A and B both link cell 21 and A stores first, B's write fails and B gets
     * A's linkage.
     */
    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells[cell]!!
    }

    /**
     * Invokes the bootstrap with the lookup, the name and the type. The result must be a CallSite
     * whose target type equals the requested type, the third argument. Any non-Error failure,
     * including these two checks, becomes a BootstrapMethodError. Errors pass through unchanged,
     * so the callers' LinkageError catch can store them in the cell.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        val result: Any? = bootstrap.invokeWithArguments(*arguments)
        if (result !is CallSite) {
          throw ClassCastException()
        }
        if (result.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        return result
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        throw BootstrapMethodError(throwable)
      }
    }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) !== MethodHandles.Lookup::class.java)) {
          throw BootstrapMethodError()
        }
        return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: Error) {
        throw error
      } catch (throwable: Throwable) {
        throw BootstrapMethodError(throwable)
      }
    }

    /**
     * Returns a LinkageError already set as the cause if there is one. Otherwise
     * NoSuchMethodException maps to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
     * IllegalAccessException to IllegalAccessError, and anything else to
     * IncompatibleClassChangeError, each keeping the message. For example, a NoSuchMethodException
     * without a cause becomes a NoSuchMethodError whose cause is that exception.
     */
    fun failure(ex: ReflectiveOperationException): LinkageError {
      return ex.cause as? LinkageError ?: run {
        val result = (if (ex is IllegalAccessException) IllegalAccessError(ex.message) else IncompatibleClassChangeError(ex.message)).let {
          if (ex is NoSuchMethodException) NoSuchMethodError(ex.message) else it
        }.let {
          if (ex is NoSuchFieldException) NoSuchFieldError(ex.message) else it
        }
        // The error was just created, so its cause can still be set once; it gets the original
        // cause if there is one, else the exception itself.
        result.initCause(ex.cause ?: ex)
        result
      }
    }

    // Any throwable is rethrown unwrapped, and the return type lets callers write "throw pass(...)".
    fun pass(throwable: Throwable): RuntimeException {
      throw throwable
    }
  }
}
