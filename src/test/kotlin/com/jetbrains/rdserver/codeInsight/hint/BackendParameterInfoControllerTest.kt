/*
 * Checks the parameter-info controller shown for a guest. Showing it under the guest's client id
 * publishes the signatures and current index to the guest's parameterInfo property and notifies
 * registered listeners with the range and editor. Moving the index to -1 clears the hint without
 * queuing an auto-popup request. After dispose, index changes no longer reach listeners.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeWithMe.ClientId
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
  fun `the plugin's controller shows a guest's hint, follows its data, hides it when no parameter is left, stops once disposed`() = GuestFixture().use { fixture ->
    val disposable = Disposer.newDisposable()
    val updates = mutableListOf<ParameterInfoControllerBase.Model>()
    ExtensionsArea.registerInstance(ParameterInfoListener.EP_NAME.name, object : ParameterInfoListener {
      override fun hintUpdated(result: ParameterInfoControllerBase.Model) { updates.add(result) }
    }, disposable)
    val guest = fixture.guest()
    val editor = EditorImpl(DocumentImpl("f(a, b)"), fixture.project)
    val data = ParameterInfoControllerData(arrayOf("f(x, y)"), object : PsiElement {
      // Range 1..7 covers "(a, b)" in the editor text "f(a, b)".
      override fun getTextRange() = TextRange(1, 7)
    })
    val controller = ClientId.withClientId(guest.clientId) {
      ParameterInfoControllerBase.showParameterInfo(fixture.project, editor, data, true)
    }!!
    // Each index change is followed by an empty EDT task, so the controller's update has run
    // before the asserts.
    fun change(index: Int) = data.setCurrentParameterIndex(index).also { fixture.onEdt { } }

    change(1)
    val hint = guest.solution.parameterInfo.value!!
    assertEquals(listOf("f(x, y)") to 1, hint.signatures to hint.current)
    assertEquals(TextRange(1, 7) to editor, updates.single().range to updates.single().editor)

    change(-1)
    assertNull(guest.solution.parameterInfo.value)
    // Hiding the hint is reported as a second update.
    assertEquals(2, updates.size)
    // No parameter-info request is left queued with the auto-popup controller.
    assertEquals(0, AutoPopupController.getInstance(fixture.project).parameterInfoRequests.size)

    controller.dispose()
    change(1)
    // Still two: the disposed controller does not react to the index change.
    assertEquals(2, updates.size)
    Disposer.dispose(disposable)
  }
}
