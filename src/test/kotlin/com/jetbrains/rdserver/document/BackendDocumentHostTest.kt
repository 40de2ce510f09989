/*
 * Checks how documents pass between the backend and a guest's models. Opening a file for a guest
 * registers an editor id that resolves back to the backend editor, along with a document model
 * holding the text, and a change fired on that model edits the backend document. Document models
 * the guest adds itself are kept and filled only when their id binds to a file the guest can see;
 * the rest are removed from the map.
 */
package com.jetbrains.rdserver.document

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.nio.file.Files

class BackendDocumentHostTest {
  /**
   * JUnit creates a new instance per test by default, so each test gets its own fixture, closed
   * after it.
   */
  private val fixture = GuestFixture()

  @AfterEach
  fun close() = fixture.close()

  @Test
  fun `a guest's editor brings its id and its document to the guest's models, and the guest's change lands in the document`() {
    val guest = fixture.guest()
    val file = fixture.file("a.txt", "hello")
    val editor = fixture.onEdt {
      ClientId.withClientId(guest.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) }
    }.map { (it as TextEditor).editor }.single()
    val (editorId, model) = guest.solution.editors.entries.single()
    assertSame(editor, BackendEditorHost.getInstance(guest).tryGetOwnRemoteEditor(editorId))
    val document = guest.solution.documentsOperationModel.documents[model.documentId]!!
    assertEquals("hello", document.text.value)

    // Inserts " world" at offset 5, the end of "hello", replacing no text.
    val change = RdDocumentChange(model.documentId, RdTextChange(5, "", " world"))
    fixture.onEdt { document.change.fire(change) }
    assertEquals("hello world", editor.document.text)
  }

  @Test
  fun `a document model added by the guest is found by the providers, one of an unknown or hidden file is dropped`() {
    val guest = fixture.guest()
    val files = BackendVirtualFileSystemHost.getInstance(guest)
    val known = RdDocumentIdWithFileId(files.bindFile(fixture.file("b.txt", "text"))!!)
    // A file in a new temp directory, outside the project folder; binding it gives an id even
    // though the guest may not see the file.
    val outside = Files.writeString(Files.createTempDirectory("outside").resolve("c.txt"), "secret")
    val hidden = RdDocumentIdWithFileId(files.bindFile(LocalFileSystem.getInstance().findFileByNioFile(outside)!!)!!)
    // -1 stands for an id bound to no file.
    val unknown = RdDocumentIdWithFileId(-1)
    val documents = guest.solution.documentsOperationModel.documents
    val host = BackendDocumentHost.getInstance(guest)

    // Each model starts with null text; the host fills it in only for the known file.
    fixture.onEdt { listOf(known, hidden, unknown).forEach { documents[it] = RdDocumentModel(null, emptyList(), true) } }
    // A second EDT pass lets the reactions queued by the additions complete.
    fixture.onEdt { }
    assertEquals("text", host.tryGetSynchronizer(known)!!.document.text)
    assertEquals("text", documents[known]!!.text.value)
    assertFalse(hidden in documents)
    assertFalse(unknown in documents)

    fixture.onEdt { documents.remove(known) }
    // Removing the model from the map also drops the host's synchronizer for it.
    assertNull(host.tryGetSynchronizer(known))
  }
}
