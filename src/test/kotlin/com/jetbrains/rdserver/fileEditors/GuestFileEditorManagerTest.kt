/*
 * Exercises the per-guest file editor manager. Files a guest opens through the project's
 * FileEditorManager under its client id land in that guest's own manager. The manager tracks
 * files, editors, composites and the selection, publishes the selected file id to the guest, and
 * posts close and selection events on the project message bus. Further tests cover choosing among
 * several editors of one file, moving the selection between files and within a file, and refusing
 * files the guest may not see. tearDown disposes subscriptions and registered extensions before
 * closing the fixture.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.TextEditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.JComponent

class GuestFileEditorManagerTest {
  private val fixture = GuestFixture()
  private val guest = fixture.guest()
  private val manager = GuestFileEditorManager.getInstance(guest)
  /**
   * Parent for message-bus connections and extension registrations; disposed first in tearDown.
   */
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
    fixture.close()
  }

  private fun open(session: GuestProjectSession, file: VirtualFile) = fixture.onEdt {
    ClientId.withClientId(session.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) }
  }

  /**
   * A mark counts only if the stored client property equals true; an absent or other value gives
   * false.
   */
  private fun JComponent.marked(mark: String) = getClientProperty(mark) == true

  @Test
  fun `a guest opens two files and closes one`() {
    val a = fixture.file("a.txt", "alpha")
    val b = fixture.file("b.txt", "beta")
    val aEditor = open(guest, a).single() as TextEditor
    val bEditor = open(guest, b).single() as TextEditor
    assertEquals(listOf(a, b), manager.getAllFiles())
    assertEquals(b, manager.getSelectedFile())
    // The published selected file id equals the id the file system host binds for b.
    assertEquals(BackendVirtualFileSystemHost.getInstance(guest).bindFile(b), guest.solution.selectedFileId.value)
    assertSame(bEditor.editor, manager.getSelectedTextEditor())
    assertEquals(listOf(aEditor), manager.getEditors(a))
    // The same composite is found by file and by one of its editors.
    assertSame(manager.getComposite(a), manager.getComposite(aEditor))
    assertEquals(listOf(aEditor, bEditor), manager.getAllEditors())

    val events = mutableListOf<String>()
    // Both connections hang on the disposable, so they end at tearDown.
    fixture.project.messageBus.connect(disposable).subscribe(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener.Before {
        override fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) { events += "before ${file.name}" }
      })
    fixture.project.messageBus.connect(disposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun fileClosed(source: FileEditorManager, file: VirtualFile) { events += "closed ${file.name}" }
      })
    fixture.onEdt { manager.closeFile(a, true) }
    // Before-close listeners are notified first, then close listeners.
    assertEquals(listOf("before a.txt", "closed a.txt"), events)
    assertEquals(listOf(b), manager.getAllFiles())
    // Closing both removes the file and disposes its editor.
    assertTrue(!manager.isFileOpen(a) && aEditor.editor.isDisposed())

    // navigation reopens the file with the caret at the offset
    val navigated = fixture.onEdt { manager.openFileEditor(OpenFileDescriptor(fixture.project, a, 3), true) }
    // The descriptor's offset 3 becomes the caret offset of the reopened editor.
    assertEquals(3, (navigated.single() as TextEditor).editor.caretModel.offset)

    // the guest leaves: its manager is disposed with every composite
    fixture.leave(guest)
    assertTrue(manager.getAllComposites().isEmpty() && bEditor.editor.isDisposed())
  }

  @Test
  fun `the selection follows setSelectedEditor and changeSelection`() {
    val preview = object : FileEditorProvider {
      override val editorTypeId = "preview"
      override fun accept(project: Project, file: VirtualFile) = true
      override fun createEditor(project: Project, file: VirtualFile) = TextEditorImpl(project, file)
    }
    // The preview provider accepts every file, so each file gets a text editor and a preview
    // editor.
    ExtensionsArea.registerInstance("com.intellij.fileEditorProvider", preview, disposable)
    ExtensionsArea.registerInstance("com.jetbrains.rdserver.fileEditorModelCreator",
      object : BackendFileEditorModelCreator {
        // This creator accepts only editors made by the preview provider.
        override fun accept(session: GuestProjectSession, file: VirtualFile, provider: FileEditorProvider) = provider == preview
      }, disposable)
    val a = fixture.file("a.txt", "alpha")
    val b = fixture.file("b.txt", "beta")
    // The destructuring relies on the text editor coming first and the preview second.
    val (aText, aPreview) = open(guest, a).map { it as TextEditor }
    open(guest, b)
    val selections = mutableListOf<FileEditorManagerEvent>()
    fixture.project.messageBus.connect(disposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun selectionChanged(event: FileEditorManagerEvent) { selections += event }
      })

    fixture.onEdt { manager.setSelectedEditor(b, "preview") }
    // setSelectedEditor switches b's composite to its preview editor by type id.
    assertEquals("preview", manager.getSelectedEditorWithProvider()!!.provider.editorTypeId)

    // to another file: the composite is selected and the subscriber hears of it
    val composite = manager.getComposite(a)!!
    val bPreview = manager.getSelectedEditor()!!
    // Moving from b's preview to a's composite fires one selection event whose new editor is a's
    // text editor.
    fixture.onEdt { manager.changeSelection(manager.getSelectedEditorWithProvider(), composite.selectedWithProvider) }
    assertSame(aText, selections.single().newEditor)
    assertEquals(listOf(aText), manager.getSelectedEditors())
    // The newly selected editor and its inner editor component are marked showing and focused; b's
    // preview is not marked focused.
    assertTrue(aText.component.marked(UIUtil.SHOWING_MARK) && aText.editor.component.marked(UIUtil.SHOWING_MARK))
    assertTrue(aText.editor.component.marked(UIUtil.FOCUSED_MARK))
    assertTrue(!bPreview.component.marked(UIUtil.FOCUSED_MARK))

    // within the file, for the controlling guest (run as a command): the composite's editor changes
    val unattended = UnattendedHostManager.getInstance()
    unattended.isUnattendedMode = true
    val control = LifetimeDefinition()
    // Makes the guest the controller; the finally block terminates control and turns unattended
    // mode off even if the change throws.
    unattended.setControllerClientId(control, guest.clientId.value)
    try {
      // Moves within a's composite from its text editor to the preview, its second entry.
      fixture.onEdt { manager.changeSelection(composite.selectedWithProvider, composite.allEditorsWithProviders[1]) }
    }
    finally {
      control.terminate()
      unattended.isUnattendedMode = false
    }
    assertSame(aPreview, manager.getSelectedEditor())
    assertTrue(!aText.component.marked(UIUtil.SHOWING_MARK))
    assertTrue(aPreview.editor.component.marked(UIUtil.SHOWING_MARK))
    // Still one event: the switch within a file posted no selectionChanged.
    assertEquals(1, selections.size)
  }

  @Test
  fun `a file the guest may not see is refused`() {
    val outside = LocalFileSystem.getInstance().findFileByNioFile(Files.createTempFile("outside", ".txt"))!!
    // A temp file outside the project folder: both ways of opening it yield no editors, and no
    // editor model reaches the guest.
    assertTrue(open(guest, outside).isEmpty())
    assertTrue(fixture.onEdt { manager.openFileEditor(OpenFileDescriptor(fixture.project, outside, 0), true) }.isEmpty())
    assertTrue(!manager.isFileOpen(outside) && guest.solution.editors.isEmpty())

    // a visible file that no provider takes: the guest is told
    val notifications = mutableListOf<Notification>()
    // A lifetime that is never terminated keeps this subscription for the rest of the test.
    guest.solution.notifications.advise(LifetimeDefinition()) { notifications += it }
    val folder = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectory(fixture.folder.resolve("dir")))!!
    // A directory inside the project folder opens to no editors, and exactly one notification is
    // sent.
    assertTrue(open(guest, folder).isEmpty())
    assertEquals(1, notifications.size)
  }
}
