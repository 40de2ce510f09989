package com.jetbrains.rdserver.fileEditors

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.ui.BackendNotificationsHost
import java.util.concurrent.CopyOnWriteArrayList

class GuestFileEditorManager(val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
    /**
     * Iteration works on a snapshot, so the list can change during map, flatMap or forEach without
     * ConcurrentModificationException.
     */
    private val composites = CopyOnWriteArrayList<EditorComposite>()
    override fun getAllFiles(): List<VirtualFile> {
        // The same file can sit in more than one composite; toSet drops the repeats and keeps
        // first-seen order.
        return composites.map { it.file }.toSet().toList()
    }

    override fun getAllEditors(): List<FileEditor> {
        return composites.flatMap { it.allEditors }
    }

    /**
     * Volatile makes a write visible to readers on other threads without locking.
     */
    @Volatile
    private var selectedComposite: EditorComposite? = null

    private fun setSelectedComposite(value: EditorComposite?) {
        if (value == selectedComposite) return
        changeSelection(selectedComposite?.selectedWithProvider, value?.selectedWithProvider)
    }

    fun changeSelection(oldEditorWithProvider: FileEditorWithProvider?, newEditorWithProvider: FileEditorWithProvider?) {
        // Equal old and new, including both null, is no change, so no selectionChanged event is
        // sent.
        if (oldEditorWithProvider == newEditorWithProvider) return

        val mgr = FileEditorManagerEx.getInstanceEx(session.project)
        mgr.notifyPublisher {
            val event = FileEditorManagerEvent(mgr, oldEditorWithProvider, newEditorWithProvider)
            // syncPublisher calls the listeners directly, so this returns only after they have all
            // run.
            mgr.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(event)
        }
    }

    companion object {
        private val logger = Logger.getInstance(GuestFileEditorManager::class.java)
    }

    /**
     * The session parameter shadows the property, so the notification goes to the client of the
     * session passed in.
     */
    fun showUnableToOpenFileNotification(session: GuestProjectSession, file: VirtualFile) {
        val notifyHost = BackendNotificationsHost.getInstance(session)
        notifyHost.notifyClient(Notification(
            a(2080211970 - (-21605).toChar().code, -2080211970 - -(-16707).toChar().code, 90445501487994L.toInt()),
            "",
            CodeWithMePluginBundle.message(
                a(2080211970 - (-21602).toChar().code, -2080211970 - -(-7666).toChar().code, 90445501487994L.toInt()),
                file.name
            ),
            NotificationType.INFORMATION
        ))
    }

    override fun dispose() {
        logger.debug(a(-618650400 - 15047, -618650400 + -(-28802).toChar().code, 101523818277121L.toInt()))
        selectedComposite = null
        composites.forEach { removeComposite(it) }
    }
}
