/*
 * Runs the per-client steps when a project opens for a joining client. It registers a one-shot
 * handler for out-of-sync models and checks whether the session joined by token or by password; if
 * it did, its user becomes the controller. It then publishes the first solution's protocols to the
 * UI automation model and starts the per-client listeners as a task handed to invokeLater. When a
 * ClientIdService exists, these steps run with the service's value set to this client's id, or to
 * null for an invalid id, and the old value is restored afterwards; otherwise the same steps run
 * without that switch.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.platform.codeWithMe.clients.ClientFlagsSource
import com.jetbrains.rd.util.first
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostProjectService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool

/**
 * Holds what one client session's join needs; the lifetime bounds the out-of-sync subscription,
 * the controller assignment and the nested disposable.
 */
internal class UnattendedClientJoin(
  private val accessHelper: AccessHelper,
  private val lifetime: Lifetime,
  private val solutionModel: SolutionModel,
  private val session: ClientSession,
  private val handler: Endpoint,
  private val protocol: Protocol,
  private val clientId: ClientId?,
  private val clientIdSource: ClientFlagsSource,
  private val uiAutomationModel: UIAutomationInteractionModel,
  private val listenerManager: PerClientProtocolExtListenerManager,
) : (Project) -> Unit {
  /**
   * Lets an instance serve directly as a project-opened callback.
   */
  override fun invoke(project: Project) {
    onProjectOpened(project)
  }

  fun onProjectOpened(project: Project) {
    // adviseOnce handles only the first value published while lifetime is alive, so out-of-sync
    // models are processed at most once per join; the lambda turns raw id strings back into
    // ClientId.
    protocol.outOfSyncModels.adviseOnce(lifetime) { handler ->
      OutOfSyncModelsHandler(session) { ClientId(it) }.invoke(clientId, handler, project, uiAutomationModel, listenerManager)
    }
    // Wraps invokeLater as an Executor so the setup task below is queued on the application's
    // event queue instead of running in place.
    val anyExecutor = Executor(application::invokeLater)
    // A null service sends control to the else branch, which repeats the join steps without
    // touching any client id.
    val clientIdService = ClientIdService.tryGetInstance()
    if (clientIdService != null) {
      val newClientIdValue: String?
      if (!clientIdService.isValid(clientId)) {
        // An invalid id is never installed: at trace level the id and a fresh stack trace are
        // logged, and the service value becomes null.
        val clientIdLogger = ClientId.clientIdLogger
        if (clientIdLogger.isTraceEnabled) {
          clientIdLogger.trace(
            "${decodeString(-1908903480 - -(-23758 and 0xffff), 1908903480 - (-7841 and 0xffff), STRING_KEY.toInt())}" +
            "$clientId" +
            "${decodeString(-1908903480 - -(-23757 and 0xffff), -1908903480 - -(-9352 and 0xffff), STRING_KEY.toInt())}" +
            "${Throwable().fillInStackTrace()}"
          )
        }
        newClientIdValue = null
      }
      else {
        // A null clientId also yields null here.
        newClientIdValue = clientId?.value
      }
      // Saved so the finally block can put back the value that was current before, even if a join
      // step throws.
      val prevClientIdValue: String? = clientIdService.clientIdValue
      try {
        clientIdService.clientIdValue = newClientIdValue
        val projectService = UnattendedHostProjectService.getInstance(project)
        val flags = clientIdSource.flags()
        var clientJoinedViaToken = false
        var clientJoinedViaPassword = false
        // Join checks are only made when the client carries flag 1
        if (flags != null && flags.has(1)) {
          // Each check runs only while the ones before it returned false: a recorded token join
          // for the user, then an earlier valid token for this session, then a password join
          // recorded by the host manager.
          clientJoinedViaToken = projectService.wasClientJoinedViaToken(session.userId())
          if (!clientJoinedViaToken) {
            clientJoinedViaToken = projectService.hasClientUsedValidTokenPreviously(session)
          }
          if (!clientJoinedViaToken) {
            // Because the password lookup follows only failed token checks, at most one of the two
            // booleans ends up true.
            clientJoinedViaPassword = UnattendedHostManager.getInstance().wasClientJoinedViaPassword(session.userId())
          }
        }
        val clientJoined = clientJoinedViaToken || clientJoinedViaPassword
        if (clientJoined) {
          // Only a token or password join makes this user the controller, and the setting is tied
          // to this join's lifetime.
          UnattendedHostManager.getInstance().setControllerClientId(lifetime, session.userId())
        }
        // Only the first solution in the model is used.
        val solution: Solution = solutionModel.solutions.first().value
        // Nested in lifetime, so it is disposed when lifetime terminates; its name is a table
        // string followed by the client id.
        val disposable: Disposable = lifetime.createNestedDisposable(
          decodeString(-1908903480 - -(-23756 and 0xffff), -1908903480 - -(-20434 and 0xffff), STRING_KEY.toInt()) + clientId
        )
        // allOf joins the setup task with a task on the common pool; nothing waits on the result,
        // so onProjectOpened returns before the setup runs.
        CompletableFuture.allOf(
          CompletableFuture.runAsync({
                                       for (solutionProtocol in solution.protocols) {
                                         // Both loops write the same key, so the map ends up
                                         // holding the last workspace protocol, or the last
                                         // solution protocol when there are no workspaces; with
                                         // neither, nothing is stored.
                                         uiAutomationModel.clientProtocols[clientId] = solutionProtocol.value
                                       }
                                       for (workspaceProtocol in solution.workspaces) {
                                         uiAutomationModel.clientProtocols[clientId] = workspaceProtocol.value
                                       }
                                       // Listeners for this client are initialized first, then the
                                       // preload-finished step is reported with the project and
                                       // user.
                                       listenerManager.initializeListeners(clientId)
                                       listenerManager.handleSolutionPreloadFinished(project, clientId, userId = session.userId())
                                     }, anyExecutor),
          CompletableFuture.runAsync({
                                     }, ForkJoinPool.commonPool()),
        ).thenRun {
        }
      } finally {
        // Runs even when a lookup throws, so a failed join never leaves this client's id installed
        // in the service.
        clientIdService.clientIdValue = prevClientIdValue
      }
    } else {
      // Same steps as the try block above, minus the client id switch; a change to one path has to
      // be repeated in the other.
      val projectService = UnattendedHostProjectService.getInstance(project)
      val flags = clientIdSource.flags()
      var clientJoinedViaToken = false
      var clientJoinedViaPassword = false
      // Join checks are only made when the client carries flag 1
      if (flags != null && flags.has(1)) {
        clientJoinedViaToken = projectService.wasClientJoinedViaToken(session.userId())
        if (!clientJoinedViaToken) {
          clientJoinedViaToken = projectService.hasClientUsedValidTokenPreviously(session)
        }
        if (!clientJoinedViaToken) {
          clientJoinedViaPassword = UnattendedHostManager.getInstance().wasClientJoinedViaPassword(session.userId())
        }
      }
      val clientJoined = clientJoinedViaToken || clientJoinedViaPassword
      if (clientJoined) {
        UnattendedHostManager.getInstance().setControllerClientId(lifetime, session.userId())
      }
      val solution: Solution = solutionModel.solutions.first().value
      val disposable: Disposable = lifetime.createNestedDisposable(
        decodeString(-1908903480 - -(-23759 and 0xffff), -1908903480 - -(-13758 and 0xffff), STRING_KEY.toInt()) + clientId
      )
      CompletableFuture.allOf(
        CompletableFuture.runAsync({
                                     for (solutionProtocol in solution.protocols) {
                                       uiAutomationModel.clientProtocols[clientId] = solutionProtocol.value
                                     }
                                     for (workspaceProtocol in solution.workspaces) {
                                       uiAutomationModel.clientProtocols[clientId] = workspaceProtocol.value
                                     }
                                     listenerManager.initializeListeners(clientId)
                                     listenerManager.handleSolutionPreloadFinished(project, clientId, userId = session.userId())
                                   }, anyExecutor),

        CompletableFuture.runAsync({
                                   }, ForkJoinPool.commonPool()),
      ).thenRun {
      }
    }
  }

  private companion object {
    /**
     * Passed as the key argument to every decodeString call in this class.
     */
    private const val STRING_KEY = 80979222244748L

    /**
     * Has 256 entries, so the low byte of any char is a valid index; the value found is subtracted
     * from both xor keys in decodeString.
     */
    private val SEED_TABLE = intArrayOf(
      240, 178, 164, 11, 236, 59, 6, 19, 105, 186,
      70, 61, 232, 69, 182, 235, 135, 136, 233, 44,
      72, 209, 234, 225, 115, 5, 49, 200, 13, 125,
      228, 39, 75, 129, 174, 231, 149, 114, 204, 93,
      184, 97, 96, 227, 243, 197, 220, 99, 181, 202,
      51, 226, 86, 151, 132, 113, 106, 74, 223, 50,
      31, 8, 79, 207, 250, 213, 215, 63, 142, 192,
      88, 198, 122, 147, 68, 146, 163, 157, 56, 247,
      71, 219, 32, 34, 242, 191, 30, 45, 80, 112,
      188, 211, 237, 48, 57, 27, 104, 171, 201, 133,
      91, 94, 12, 230, 224, 25, 3, 17, 170, 161,
      249, 128, 82, 120, 255, 166, 64, 210, 47, 28,
      140, 77, 14, 98, 137, 177, 21, 10, 190, 102,
      110, 95, 20, 218, 152, 175, 212, 216, 165, 54,
      100, 35, 62, 58, 222, 76, 229, 33, 144, 130,
      0, 29, 176, 90, 107, 206, 141, 158, 42, 126,
      196, 101, 108, 127, 40, 203, 9, 38, 253, 208,
      246, 254, 111, 124, 16, 78, 155, 193, 117, 252,
      55, 89, 85, 83, 23, 123, 67, 1, 65, 18,
      199, 148, 153, 4, 205, 194, 239, 2, 172, 169,
      143, 109, 119, 248, 179, 37, 217, 60, 84, 195,
      139, 26, 41, 189, 159, 66, 244, 183, 134, 167,
      245, 118, 180, 145, 173, 116, 154, 52, 168, 46,
      121, 43, 53, 138, 251, 81, 22, 187, 162, 160,
      214, 7, 241, 131, 15, 24, 103, 150, 156, 92,
      221, 185, 87, 73, 238, 36,
    )

    /**
     * Unpacked but still encoded strings, one per slot, five slots.
     */
    private val encodedStrings: Array<String?>
    /**
     * Per-slot cache of decodeString results, indexed like encodedStrings.
     */
    private val decodedStrings: Array<String?>

    // Unpacks the encoded string table: length-prefixed segments, each xor-masked
    init {
      val strings = arrayOfNulls<String>(5)
      var count = 0
      var packed = ""
      var length = packed.length
      // Length of the first segment; each later length is read from the char right after the
      // previous segment.
      var segmentLength = 7
      var index = -1
      // Key for the first block; the second pass loads another block with its own key and first
      // segment length.
      var xorKey = 100
      var lastPass = false
      while (true) {
        index++
        if (packed.isEmpty()) break
        val chars = packed.substring(index, index + segmentLength).toCharArray()
        var position = 0
        do {
          // Each char is xored with xorKey combined with one of seven masks chosen by its position
          // modulo 7.
          val mask = when (position % 7) {
            0 -> 125
            1 -> 94
            2 -> 72
            3 -> 43
            4 -> 117
            5 -> 87
            else -> 110
          }
          chars[position] = (chars[position].code xor (xorKey xor mask)).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        index += segmentLength
        // If chars remain, the next char gives the following segment's length; otherwise the
        // second block is loaded once, and after that block the loop ends.
        if (index < length) {
          segmentLength = packed[index].code
          continue
        }
        if (lastPass) break
        packed = ""
        length = packed.length
        segmentLength = 0x17
        index = -1
        xorKey = 105
        lastPass = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(5)
    }

    // Decodes one entry of the string table on first use and caches it
    private fun decodeString(slotKey: Int, seedKey: Int, key: Int): String {
      // The slot comes from xoring slotKey with key and a constant and keeping 16 bits; a slot
      // outside the table or never filled makes the call return the empty string.
      val slot = (slotKey xor key xor 0xffffb974.toInt()) and 0xffff
      if (encodedStrings.getOrNull(slot) == null) return ""
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = seedKey xor key
        // Even positions start from the low byte of mixed and odd positions from the next byte,
        // each less seed and wrapped into 0..255; a low byte of 10 with seed 30 gives -20, raised
        // to 236.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // After each char its key is rotated right by 3 within 8 bits and xored with the
            // decoded char, so each output depends on every earlier char of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Cached, so later calls for the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
