/*
 * Tests the executor that takes batches of RdRequest fired on the guest's synchronization model
 * and runs them through registered BackendAsyncRequestDelegate extensions. EchoDelegate answers an
 * EchoRequest with an EchoResponse that records the global markup suppressor's state and the
 * current client id. When fail is set, it throws instead. The test fires one two-request batch and
 * then three single-request batches. It reads each responses event from a queue with a five-second
 * timeout.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendAsyncRequestExecutorTest {
  class EchoRequest(id: Int, val fail: Boolean = false) : RdRequest(id)
  class OtherRequest(id: Int) : RdRequest(id)
  class EchoResponse(id: Int, val suppressed: Boolean, val clientId: ClientId) : RdResponse(id)

  /**
   * Handles EchoRequest only, so OtherRequest reaches the executor with no delegate for it.
   */
  class EchoDelegate : BackendAsyncRequestDelegate<EchoRequest> {
    override suspend fun execute(session: GuestProjectSession, request: EchoRequest, consumer: (RdResponse) -> Unit) {
      check(!request.fail) { "failed on purpose" }
      // Records whether markup is globally suppressed while the delegate runs.
      val suppressed = BackendMarkupSuppressors.getInstance(session.appSession).getGlobalSuppressor().isSuppressed
      consumer(EchoResponse(request.id, suppressed, ClientId.current))
    }
  }

  @Test
  fun `a batch reaches its delegate under the guest's id and each failure becomes a failure response`() = GuestFixture().use { fixture ->
    val disposable = Disposer.newDisposable()
    ExtensionsArea.registerInstance(BackendAsyncRequestDelegates.EP_NAME.name, EchoDelegate(), disposable)
    val guest = fixture.guest()
    fixture.onEdt { }
    val model = guest.solution.documentsOperationModel.synchronizationModel
    val fired = LinkedBlockingQueue<List<RdResponse>>()
    model.responses.advise(guest.lifetime) { fired.add(it) }
    fun send(vararg requests: RdRequest) = model.requests.fire(requests.toList())

    send(EchoRequest(1), EchoRequest(2))
    val batch = fired.poll(5, TimeUnit.SECONDS)!!
    assertEquals(listOf(1, 2), batch.map { it.id })
    // Both answers arrive in one event, in request order 1 then 2. Each was made with suppression
    // on and under the guest's client id.
    assertTrue(batch.all { it is EchoResponse && it.suppressed && it.clientId == guest.clientId })
    // Once the batch is done, suppression must be off again when read on the EDT.
    assertFalse(fixture.onEdt { BackendMarkupSuppressors.getInstance(guest.appSession).getGlobalSuppressor().isSuppressed })

    send(EchoRequest(3, fail = true))
    send(OtherRequest(4))
    send(EchoRequest(5))
    // Each single-request batch must give its own one-response event, in firing order 3, 4, 5, so
    // a failing batch does not hold back later ones.
    val answers = List(3) { fired.poll(5, TimeUnit.SECONDS)!!.single() }
    assertEquals(listOf(3, 4, 5), answers.map { it.id })
    // The message of the failed check is carried in the failure response.
    assertTrue(answers[0] is RdFailureResponse && (answers[0] as RdFailureResponse).message.contains("failed on purpose"))
    // A request type with no delegate also gets a failure response rather than no answer.
    assertTrue(answers[1] is RdFailureResponse)
    assertTrue(answers[2] is EchoResponse && !(answers[2] as EchoResponse).suppressed)
    // Unregisters EchoDelegate before use closes the fixture.
    Disposer.dispose(disposable)
  }
}
