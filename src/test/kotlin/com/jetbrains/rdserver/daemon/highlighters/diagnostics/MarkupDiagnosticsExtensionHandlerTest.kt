/*
 * Registers a guest's markup model contributors on a bare editor and fills the contributor's
 * storage with three highlighters. It marks the last one invalid, edits the document once, then
 * binds a MarkupDiagnostics extension and queries it. dumpMarkupInfo lists all three registered
 * ids with count 3 and document version 1. dumpAllHighlighters returns only the two valid
 * highlighters, each stamped with version 1. The debug mode flag follows the extension's
 * isDebugMode property and reads false again once the binding lifetime ends.
 */
package com.jetbrains.rdserver.daemon.highlighters.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.daemon.markupModelContributor
import com.jetbrains.rdserver.daemon.registerMarkupModelContributors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MarkupDiagnosticsExtensionHandlerTest {
  @Test
  fun `the diagnostics calls answer from the contributor's highlighters`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    val editor = EditorImpl(DocumentImpl("val x = 1"), fixture.project)
    val lifetime = LifetimeDefinition()
    editor.registerMarkupModelContributors(guest.clientId, lifetime)
    val contributor = ClientId.withClientId(guest.clientId) { editor.document.markupModelContributor }!!
    // In "val x = 1" these cover "val", "x" and "1".
    val highlighters = listOf(RangeHighlighterEx(0, 3), RangeHighlighterEx(4, 5), RangeHighlighterEx(8, 9))
    highlighters.forEach { contributor.storage.register(it) }
    highlighters[2].isValid = false
    // Inserting at offset 9, the end of the text, gives "val x = 10"; the assertions show the
    // document version is 1 after this edit.
    editor.document.insertString(9, "0")
    // the extension's name is the handler's hidden key name, empty at run time
    val diagnostics = MarkupDiagnostics("")
    // Bound to the same lifetime as the contributors, so terminating it ends both.
    contributor.bindExtensions(lifetime, listOf(diagnostics))

    val info = diagnostics.dumpMarkupInfo.sync(0)
    assertEquals(highlighters.map { it.id }, info.ids.ids)
    assertEquals(3 to 1L, info.count to info.documentVersion)
    val all = diagnostics.dumpAllHighlighters.sync(0).highlighters
    // The invalid third highlighter is left out, even though it is still counted above.
    assertEquals(listOf(0 to 3, 4 to 5), all.map { it.start to it.end })
    assertTrue(all.all { it.documentVersion == 1L })

    assertFalse(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
    diagnostics.isDebugMode.value = true
    assertTrue(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
    lifetime.terminate()
    assertFalse(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
  }
}
