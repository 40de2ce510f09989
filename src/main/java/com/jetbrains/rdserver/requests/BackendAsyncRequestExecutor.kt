/*
 * Runs the requests that a guest sends through the document synchronization model on the backend
 * and returns a response for each one. Once the service starts, a UI coroutine subscribes to the
 * request signal, and every delivered list goes to executeRequests. That method wraps the list in
 * before and after guest-operation notifications. It either runs a single request and fires its
 * response at once, or runs a batch under markup suppression and fires all collected responses
 * together. executeRequest finds a delegate for each request and turns a failure into a failure
 * response that carries the request id. Literal texts come from a companion table that is decoded
 * lazily and cached.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.util.ExceptionUtil
import com.intellij.util.SmartList
import com.intellij.util.application
import com.jetbrains.rd.framework.util.adviseSuspend
import com.jetbrains.rd.ide.model.RdAsyncDocumentModel
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors

private val logger = logger<BackendAsyncRequestExecutor>()

class BackendAsyncRequestExecutor(private val session: GuestProjectSession) : LifetimedService() {
  // This getter reads the model through the session on every access instead of holding a
  // reference.
  private val protocolModel: RdAsyncDocumentModel
    get() = session.solution.documentsOperationModel.synchronizationModel

  init {
    // The binding runs on the UI thread because executeRequests asserts that it is on the dispatch
    // thread.
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    // The handler is tied to serviceLifetime, so no new request lists are handled after the
    // service lifetime ends.
    protocolModel.requests.adviseSuspend(serviceLifetime, protocolModel.protocol.scheduler) { requests ->
      executeRequests(requests)
    }
  }

  // Every outcome reaches the consumer: a delegate's own responses on success, or one
  // RdFailureResponse with the request's id when something throws.
  private suspend fun executeRequest(request: RdRequest, consumer: (RdResponse) -> Unit) {
    val key = 86825130599806L.toInt()
    val requestDebugString = request.debugString()
    logger.trace {
      decodeString(1928251841, 1928251386, key) + requestDebugString
    }
    val startTime = System.nanoTime()
    try {
      // A guest request counts as activity for the IDE idle timer.
      IdeEventQueue.getInstance().restartIdleTimer()

      // When no delegate matches, error() throws an IllegalStateException. The Throwable branch
      // below then logs it and answers with a failure response.
      BackendAsyncRequestDelegates.getDelegate(request)?.execute(session, request, consumer)
      ?: error(decodeString(1928251840, 1928260578, key) + request::class.simpleName + decodeString(1928251843, 1928243039, key) + request.id)
    } catch (t: ProcessCanceledException) {
      val message = ExceptionUtil.getThrowableText(t)
      logger.debug {
        decodeString(1928251846, 1928256987, key) + requestDebugString + decodeString(1928251849, -1928251148, key) + ClientId.current + decodeString(1928251848, 1928248460, key) + message
      }
      consumer(RdFailureResponse(message, request.id))
    } catch (t: Throwable) {
      val message = ExceptionUtil.getThrowableText(t)
      logger.error(t)
      consumer(RdFailureResponse(message, request.id))
    } finally {
      logger.trace {
        // Converts nanoseconds to milliseconds, for example 2,500,000 ns becomes 2.5.
        val elapse = (System.nanoTime() - startTime) / 1e6
        (decodeString(1928251842, 1928245996, key) + requestDebugString + decodeString(1928251845, 1928248642, key) + elapse
        + decodeString(1928251844, -1928252160, key)
        + ClientId.current)
      }
    }
  }

  private suspend fun executeRequests(requests: List<RdRequest>) {
    val key = 56049323840668L.toInt()
    application.assertIsDispatchThread()
    // Only a list of two or more requests is a batch, so the non-batch path relies on single()
    // finding exactly one element.
    val isBatch = requests.size > 1

    val tag = if (isBatch) decodeString(-624595, 629106, key) else requests.single().debugString()
    // The finally below pairs each beforeGuestOperation with afterGuestOperation under the same
    // tag, even when execution throws.
    val listener = application.messageBus.syncPublisher(BackendClientOperationListener.TOPIC)
    listener.beforeGuestOperation(session.appSession, tag)
    try {
      if (!isBatch) {
        // Each response is fired as its own one-element list as soon as the delegate produces it.
        executeRequest(requests.single()) { response -> protocolModel.responses.fire(SmartList(response)) }
      }
      else {
        val startTime = System.nanoTime()
        val responses = SmartList<RdResponse>()
        // This lifetime bounds the suppression. Terminating it in the finally ends the suppression
        // even if a request or the fire call throws.
        val lifetimeDefinition = LifetimeDefinition()
        try {
          // markup synchronization stays suppressed while the batch is executed
          BackendMarkupSuppressors.getInstance(session.appSession).getGlobalSuppressor().suppress(lifetimeDefinition.lifetime, decodeString(-624581, -626716, key))
          for (request in requests) {
            executeRequest(request) { response -> responses.add(response) }
          }
          logger.trace {
            decodeString(-624582, 629422, key) + requests.size + decodeString(-624583, 635654, key) + (System.nanoTime() - startTime) / 1e6
          }
          // All responses go out in request order in one message, including several from one
          // request if its delegate called the consumer more than once.
          protocolModel.responses.fire(responses)
        }
        finally {
          lifetimeDefinition.terminate()
        }
      }
    }
    finally {
      listener.afterGuestOperation(session.appSession, tag)
    }
  }

  private companion object {
    // strings are kept encoded and decoded on first use
    private val encodedStrings: Array<String?>
    /**
     * This is a cache that uses the same indexes as encodedStrings. A slot stays null until
     * decodeString fills it.
     */
    private val decodedStrings: Array<String?>

    init {
      val table = arrayOfNulls<String>(29)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 3
      var position = -1
      var seed = 41
      var lastPart = false
      while (true) {
        // Position starts at -1, so the increment lands on the first character. On later rounds
        // the increment steps past the length character read below.
        position++
        if (position < dataLength) table[count++] = unmask(data.substring(position, position + segmentLength).toCharArray(), seed)
        position += segmentLength
        if (position < dataLength) {
          // every further segment is prefixed by its length
          segmentLength = data[position].code
          continue
        }
        // The loop makes exactly two passes over data, first with seed 41 and segments of 3, then
        // with seed 49 and a first segment of '/'.code, which is 47.
        if (lastPart) break
        data = ""
        dataLength = data.length
        segmentLength = '/'.code
        position = -1
        seed = 49
        lastPart = true
      }
      encodedStrings = table
      decodedStrings = arrayOfNulls(29)
    }

    /**
     * The table has 256 entries, so any first character masked with 0xff selects a valid offset.
     */
    private val keyOffsets = intArrayOf(
      37, 113, 239, 229, 192, 78, 97, 219, 112, 52,
      10, 200, 87, 191, 55, 214, 81, 143, 42, 76,
      243, 63, 48, 5, 195, 65, 212, 183, 171, 132,
      139, 213, 210, 34, 131, 0, 242, 27, 162, 43,
      202, 174, 134, 144, 53, 85, 146, 62, 56, 122,
      33, 161, 124, 93, 197, 59, 208, 251, 157, 221,
      30, 244, 108, 165, 58, 72, 119, 103, 179, 110,
      115, 3, 14, 172, 111, 121, 147, 106, 127, 224,
      163, 12, 201, 46, 175, 64, 246, 26, 9, 47,
      169, 167, 36, 84, 150, 155, 29, 182, 128, 199,
      253, 141, 13, 170, 176, 61, 120, 230, 231, 235,
      188, 23, 99, 60, 160, 114, 11, 207, 74, 109,
      35, 166, 184, 248, 95, 98, 4, 96, 216, 49,
      75, 86, 129, 173, 148, 39, 178, 41, 91, 149,
      89, 31, 255, 118, 225, 83, 90, 159, 158, 151,
      254, 69, 125, 180, 204, 136, 222, 164, 117, 252,
      236, 57, 203, 24, 217, 25, 177, 181, 126, 104,
      234, 100, 22, 80, 227, 193, 73, 223, 153, 1,
      137, 205, 140, 189, 15, 7, 51, 209, 220, 54,
      156, 138, 247, 194, 79, 186, 18, 133, 152, 17,
      215, 196, 211, 145, 77, 190, 6, 206, 66, 88,
      2, 71, 16, 232, 116, 44, 135, 45, 142, 130,
      68, 187, 168, 237, 218, 70, 198, 123, 67, 233,
      238, 240, 101, 102, 38, 94, 28, 228, 249, 241,
      40, 32, 105, 154, 82, 21, 50, 92, 107, 20,
      19, 185, 245, 8, 250, 226
    )

    /**
     * Each character is XORed with seed xor a mask that repeats every 7 positions. For example,
     * index 8 uses mask 89, and 41 xor 89 gives 112. The do-while runs before its check, so chars
     * must not be empty.
     */
    private fun unmask(chars: CharArray, seed: Int): String {
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 34
          1 -> 89
          2 -> 92
          3 -> 29
          4 -> 123
          5 -> 123
          else -> 86
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    private fun decodeString(selector: Int, mask: Int, key: Int): String {
      // Only the low 16 bits of selector xor key xor the constant form the table index.
      val index = (selector xor key xor 0xffffecbf.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        // A missing entry returns the empty string and is not cached, so it is looked up again on
        // each call.
        val chars = (encodedStrings[index] ?: return "").toCharArray()
        val offset = keyOffsets[chars[0].code and 0xff]
        val combined = mask xor key
        // Negative results wrap into 0..255. For example, a low byte of 10 with an offset of 37
        // gives -27 + 256 = 229.
        var evenKey = (combined and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and XORed with the just-decoded character, so 229 becomes 188 before
        // that XOR.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
