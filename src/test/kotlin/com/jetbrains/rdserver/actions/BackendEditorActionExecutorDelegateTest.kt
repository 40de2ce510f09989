/*
 * Drives an editor action from the guest side by firing a request on the synchronization model,
 * then reads the response the backend fires back. A known action on an open editor yields a patch
 * carrying the document change. An unknown action id, an unknown editor id or a closed editor
 * yields a failure and leaves the text unchanged. The action also records whether the document's
 * markup contributor suppressor is active while it runs.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatchResponse
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.daemon.markupModelContributor
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendEditorActionExecutorDelegateTest {
  @Test
  fun `a guest's editor action changes its editor and answers with the patch`() = GuestFixture().use { fixture ->
    val guest = fixture.guest()
    val file = fixture.file("a.txt", "hello")
    val editor = fixture.onEdt {
      ClientId.withClientId(guest.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) }
    }.map { (it as TextEditor).editor }.single()
    val document = editor.document
    val editorId = guest.solution.editors.keys.single() // as the guest names its editor
    // Set from inside the action, so it reflects the suppressor state during execution rather than
    // afterwards.
    var suppressed = false
    ActionManager.getInstance().registerAction("test.Quote", object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {
        suppressed = document.markupModelContributor!!.suppressor.isSuppressed
        (e.dataContext.getData(CommonDataKeys.EDITOR) as Editor).document.insertString(0, "> ")
      }
    })
    val model = guest.solution.documentsOperationModel.synchronizationModel
    val fired = LinkedBlockingQueue<RdResponse>()
    // Responses arrive in batches; each batch is flattened into the queue so call can take them
    // one at a time.
    model.responses.advise(guest.lifetime) { fired.addAll(it) }
    // An empty EDT task lets work already queued there finish before the first request is fired.
    fixture.onEdt { }
    fun call(actionId: String, editorId: Int, id: Int): RdResponse {
      model.requests.fire(listOf(RdCallEditorActionRequest(actionId, editorId, id)))
      // Waits up to five seconds; if nothing arrives, the non-null assertion throws. The response
      // id must echo the request id.
      return fired.poll(5, TimeUnit.SECONDS)!!.also { assertEquals(id, it.id) }
    }

    val patch = (call("test.Quote", editorId, 1) as RdPatchResponse).patch
    assertEquals("> hello", document.text)
    // One change: "> " inserted at offset 0, turning "hello" into "> hello".
    assertEquals(listOf(0 to "> "), patch.changes.map { it.offset to it.newText })
    assertTrue(suppressed)
    assertTrue(call("test.Missing", editorId, 2) is RdFailureResponse)
    // editorId + 1 names no editor, since the guest has exactly one open.
    assertTrue(call("test.Quote", editorId + 1, 3) is RdFailureResponse)
    fixture.onEdt { GuestFileEditorManager.getInstance(guest).closeFile(file, true) }
    assertTrue(call("test.Quote", editorId, 4) is RdFailureResponse)
    // None of the refused calls touched the text.
    assertEquals("> hello", document.text)
    ActionManager.getInstance().unregisterAction("test.Quote")
  }
}
