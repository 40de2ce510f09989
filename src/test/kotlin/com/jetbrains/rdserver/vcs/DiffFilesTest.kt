/*
 * Checks how a request chain is taken out of each kind of virtual file a diff can open in, and how
 * long diff tab titles are shortened.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.DiffPreviewProvider
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.testFramework.LightVirtualFile
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DiffFilesTest {
  @Test
  fun `each kind of diff file gives its chain`() {
    val request = object : DiffRequest() {}
    val chain = object : DiffRequestChain {}
    val simple = SimpleDiffVirtualFile(request)
    // A file that holds one request yields a new SimpleDiffRequestChain around it, so only the
    // request can be compared by identity.
    assertSame(request, (extractRequestChain(simple) as SimpleDiffRequestChain).request)
    assertSame(chain, extractRequestChain(ChainDiffVirtualFile(chain, "Diff")))
    val chainBacked = PreviewDiffVirtualFile(object : ChainBackedDiffPreviewProvider {
      override fun createDiffRequestChain() = chain
    })
    assertSame(chain, extractRequestChain(chainBacked))
    val otherPreview = PreviewDiffVirtualFile(object : DiffPreviewProvider {})
    // A preview whose provider is not chain-backed still counts as a diff file, yet yields no
    // chain.
    assertTrue(canExtractRequestChain(otherPreview))
    assertNull(extractRequestChain(otherPreview))
    val plain = LightVirtualFile("a.txt")
    assertFalse(canExtractRequestChain(plain))
    assertNull(extractRequestChain(plain))
  }

  @Test
  fun `a long tab name is cut to its first word or shortened with an ellipsis`() {
    assertEquals("Short name", getDiffEditorTabName("Short name"))
    assertEquals("Changes", getDiffEditorTabName("Changes in src/main/java/com/example/Service.kt"))
    val long = "src/main/java/com/example/service/Service.kt"
    // This 44-character path has no space, so it keeps its first 29 characters plus U+2026.
    assertEquals(long.substring(0, 29) + "\u2026", getDiffEditorTabName(long))
    val farSpace = "a".repeat(35) + " b"
    // A space that comes only after the 29th character does not count, so the name is cut with an
    // ellipsis as if it had none.
    assertEquals("a".repeat(29) + "\u2026", getDiffEditorTabName(farSpace))
  }
}
