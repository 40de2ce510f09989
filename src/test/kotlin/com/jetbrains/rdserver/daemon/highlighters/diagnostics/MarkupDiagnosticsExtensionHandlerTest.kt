/*
 * Checks the diagnostics calls exposed on a guest's editor model once a MarkupDiagnostics
 * extension is added to it. dumpMarkupInfo and dumpAllHighlighters answer from the highlighters of
 * the document's markup model and report the document version. The isDebugMode flag set on the
 * guest side is seen by the handler through the document's markup contributor until the editor
 * closes.
 */
package com.jetbrains.rdserver.daemon.highlighters.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.daemon.markupModelContributor
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MarkupDiagnosticsExtensionHandlerTest {
  @Test
  fun `the diagnostics calls of a guest's editor model answer from the highlighters of the document's markup`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    val file = fixture.file("a.txt", "val x = 1")
    val editor = fixture.onEdt {
      ClientId.withClientId(guest.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) }
    }.map { (it as TextEditor).editor }.single()
    val markup = MarkupModel.forDocument(editor.document)
    val highlighters = listOf(0 to 3, 4 to 5, 8 to 9, 6 to 7).map { (start, end) -> markup.addRangeHighlighter(start, end) }
    // Of four highlighters, the fourth is removed and the third invalidated, so three ids remain
    // but only two ranges are valid.
    markup.removeHighlighter(highlighters[3])
    highlighters[2].isValid = false
    // One insertion moves the document to version 1, which both dumps report.
    editor.document.insertString(9, "0")
    // the extension's name is the handler's hidden key name, empty at run time
    val diagnostics = MarkupDiagnostics("")
    guest.solution.editors.values.single().markupExtensions.add(diagnostics)
    val contributor = ClientId.withClientId(guest.clientId) { editor.document.markupModelContributor }!!

    val info = diagnostics.dumpMarkupInfo.sync(0)
    // The ids still include the invalidated third highlighter; only the removed one is gone.
    assertEquals(highlighters.take(3).map { it.id }, info.ids.ids)
    assertEquals(3 to 1L, info.count to info.documentVersion)
    val all = diagnostics.dumpAllHighlighters.sync(0).highlighters
    // Only the valid ranges 0..3 and 4..5 are listed; the insertion at offset 9 lies after them,
    // so their offsets do not move.
    assertEquals(listOf(0 to 3, 4 to 5), all.map { it.start to it.end })
    assertTrue(all.all { it.documentVersion == 1L })

    assertFalse(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
    diagnostics.isDebugMode.value = true
    assertTrue(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
    fixture.onEdt { GuestFileEditorManager.getInstance(guest).closeFile(file, true) }
    // After the editor closes, the handler no longer reports debug mode for that contributor.
    assertFalse(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
  }
}
