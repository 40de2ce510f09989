/*
 * Drives BackendParameterInfoController over a bare EditorImpl. A refresh publishes the signatures
 * and the current index to the guest's parameterInfo and to ParameterInfoListener extensions. An
 * index of -1 clears the hint, still notifies listeners once more and leaves AutoPopupController
 * without parameter info requests. After dispose, a refresh notifies no one. refresh calls
 * updateComponent and then takes an EDT turn, so posted updates have landed before the checks.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendParameterInfoControllerTest {
  @Test
  fun `a refresh updates the guest's hint, hides it when no parameter is left, and stops once disposed`() = GuestFixture().use { fixture ->
    val disposable = Disposer.newDisposable()
    val updates = mutableListOf<ParameterInfoControllerBase.Model>()
    ExtensionsArea.registerInstance(ParameterInfoListener.EP_NAME.name, object : ParameterInfoListener {
      override fun hintUpdated(result: ParameterInfoControllerBase.Model) { updates.add(result) }
    }, disposable)
    val guest = fixture.guest()
    val editor = EditorImpl(DocumentImpl("f(a, b)"), fixture.project)
    // In "f(a, b)", offsets 1 to 7 cover "(a, b)", from the opening to the closing parenthesis.
    val data = ParameterInfoControllerData(arrayOf("f(x, y)"), object : PsiElement {
      override fun getTextRange() = TextRange(1, 7)
    })
    // Index 1 is the second parameter, y.
    data.setCurrentParameterIndex(1)
    val controller = BackendParameterInfoController(guest, editor, data, true)
    fun refresh() = controller.updateComponent().also { fixture.onEdt { } }

    refresh()
    val hint = guest.solution.parameterInfo.value!!
    // Signatures and current index are compared as one pair.
    assertEquals(listOf("f(x, y)") to 1, hint.signatures to hint.current)
    assertEquals(TextRange(1, 7) to editor, updates.single().range to updates.single().editor)

    data.setCurrentParameterIndex(-1)
    refresh()
    assertNull(guest.solution.parameterInfo.value)
    // Clearing the hint still delivered a second update to the listener.
    assertEquals(2, updates.size)
    assertEquals(0, AutoPopupController.getInstance(fixture.project).parameterInfoRequests.size)

    controller.dispose()
    refresh()
    // Still 2: the disposed controller sent nothing.
    assertEquals(2, updates.size)
    Disposer.dispose(disposable)
  }
}
