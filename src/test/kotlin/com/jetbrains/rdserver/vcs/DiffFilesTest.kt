/*
 * Tests opening diff virtual files in a guest's editor manager, and the tab names the guest's
 * solution model gets for them. open opens a file on the EDT under the guest's id and returns the
 * editors it made. tabName binds the file through the guest's virtual file host and reads the
 * matching diffEditors entry, or null. Files that yield a request chain open one DiffFileEditor
 * each. A preview whose provider returns a null chain, or whose provider is not chain-backed,
 * opens nothing.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffFileEditor
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.DiffPreviewProvider
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DiffFilesTest {
  private val fixture = GuestFixture()
  private val guest = fixture.guest()
  private val chain = object : DiffRequestChain {}

  private fun open(file: VirtualFile) = fixture.onEdt {
    ClientId.withClientId(guest.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) }
  }

  private fun tabName(file: VirtualFile) =
    BackendVirtualFileSystemHost.getInstance(guest).bindFile(file)?.let { guest.solution.diffEditors[it]?.tabName }

  @Test
  fun `a guest opens each kind of diff that gives its chain, and no other`() = fixture.use {
    val simple = SimpleDiffVirtualFile(object : DiffRequest() {})
    val preview = PreviewDiffVirtualFile(object : ChainBackedDiffPreviewProvider {
      override fun createDiffRequestChain() = chain
    })
    for (file in listOf(simple, ChainDiffVirtualFile(chain, "Diff"), preview)) {
      assertInstanceOf(DiffFileEditor::class.java, open(file).single())
    }
    // A preview file's tab is named "Diff preview".
    assertEquals("Diff preview", tabName(preview))
    // Closing through the guest's editor manager removes the simple diff's entry.
    fixture.onEdt { GuestFileEditorManager.getInstance(guest).closeFile(simple, true) }
    assertNull(tabName(simple))

    val noChain = PreviewDiffVirtualFile(object : ChainBackedDiffPreviewProvider {
      override fun createDiffRequestChain() = null
    })
    // Neither a null chain nor a provider without chains opens an editor or gets an entry.
    for (file in listOf(noChain, PreviewDiffVirtualFile(object : DiffPreviewProvider {}))) {
      assertTrue(open(file).isEmpty())
      assertNull(tabName(file))
    }
  }

  @Test
  fun `a long tab name is cut to its first word or shortened with an ellipsis`() = fixture.use {
    fun opened(name: String) = ChainDiffVirtualFile(chain, name).also { open(it) }.let { tabName(it) }
    // A short name stays as given.
    assertEquals("Short name", opened("Short name"))
    // A long name with a space is cut to its first word, "Changes".
    assertEquals("Changes", opened("Changes in src/main/java/com/example/Service.kt"))
    val long = "src/main/java/com/example/service/Service.kt"
    // A long name with no space keeps its first 29 characters followed by an ellipsis.
    assertEquals(long.substring(0, 29) + "\u2026", opened(long))
    // A 35-character first word is not cut at the word: it keeps 29 a's followed by the ellipsis.
    assertEquals("a".repeat(29) + "\u2026", opened("a".repeat(35) + " b"))
  }
}
