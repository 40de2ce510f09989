/*
 * Runs an IDE action for a remote guest against one of that guest's editors and replies with
 * either a failure response or a patch of the edits it made. execute finds the action by id,
 * resolves the editor through BackendEditorHost and builds an event from the editor's data
 * context. It then runs the action inside a BackendPatchEngine bulk update, so the action's edits
 * come back as one patch. Message texts come from decodeString, which decodes entries of a
 * companion string table on first use and caches them.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.UpdateInBackground
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatchResponse
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.markupModelContributor
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegate
import com.jetbrains.rdserver.requests.BackendPatchEngine

class BackendEditorActionExecutorDelegate : BackendAsyncRequestDelegate<RdCallEditorActionRequest> {
  /**
   * On each path that returns normally, consumer gets exactly one response tagged with the request
   * id; exceptions from the action or a missing markup contributor propagate instead.
   */
  override suspend fun execute(session: GuestProjectSession, request: RdCallEditorActionRequest, consumer: (RdResponse) -> Unit) {
    val actionId = request.actionId
    val requestId = request.id
    val action = ActionManager.getInstance().getAction(actionId)
    // An unknown action id ends the request with a failure response, and nothing is executed.
    if (action == null) {
      consumer(RdFailureResponse(decodeString(-1084283049, 1084260809, STRING_KEY.toInt()) + actionId +
                                 decodeString(-1084283050, -1084290482, STRING_KEY.toInt()), requestId))
      return
    }

    val editorHost = BackendEditorHost.getInstance(session)
    val editorId = request.editorId
    // Only editors this host owns for the session qualify; the return inside run exits execute,
    // not just the lambda.
    val editor = editorHost.tryGetOwnRemoteEditor(editorId) ?: run {
      consumer(RdFailureResponse(decodeString(-1084283051, 1084270092, STRING_KEY.toInt()) + editorId, requestId))
      return
    }

    val dataContext = EditorUtil.getEditorDataContext(editor)
    val actionEvent = AnActionEvent.createFromAnAction(action, null, decodeString(-1084283053, 1084269720, STRING_KEY.toInt()), dataContext)

    // Suppress markup updates until the patch response is sent
    val suppressionSourceId = decodeString(-1084283055, -1084273466, STRING_KEY.toInt()) + requestId
    // A missing contributor is treated as a broken state and thrown, so no response is sent.
    val markupHost = editor.document.markupModelContributor
                     ?: throw IllegalStateException(decodeString(-1084283041, 1084263262, STRING_KEY.toInt()))
    // The suppression is bound to lt, which ends when this block ends, so it also covers the
    // consumer call below.
    Lifetime.using { lt ->
      markupHost.suppressor.suppress(lt, suppressionSourceId)
      val patcher = BackendPatchEngine.getInstance(session.appSession)
      val patch = patcher.executeBulkUpdate(editor) {
        // Actions that do not update in background get an explicit update here before the
        // pre-perform update; others go straight to beforeActionPerformedUpdate.
        if (action is UpdateInBackground && !action.isUpdateInBackground) {
          action.update(actionEvent)
        }
        action.beforeActionPerformedUpdate(actionEvent)
        action.actionPerformed(actionEvent)
      }

      consumer(RdPatchResponse(patch, requestId))
    }
  }

  companion object {
    /**
     * Passed to decodeString through toInt, which keeps only the low 32 bits.
     */
    private const val STRING_KEY = 126565180566015L

    // Encoded string table, decoded on first use by decodeString
    private val encodedStrings: Array<String?>
    /**
     * Parallel to encodedStrings and filled lazily by decodeString, so each entry is decoded at
     * most once.
     */
    private val decodedStrings: Array<String?>

    /**
     * Indexed by the low byte of an entry's first char; the value is subtracted from both key
     * bytes in decodeString.
     */
    private val privateDecodeTable = intArrayOf(
      21, 135, 18, 184, 212, 5, 35, 98, 43, 223,
      244, 74, 227, 172, 136, 73, 235, 238, 152, 219,
      6, 50, 144, 225, 117, 196, 156, 25, 84, 32,
      237, 78, 130, 188, 155, 89, 1, 8, 99, 122,
      197, 199, 0, 41, 124, 232, 111, 162, 105, 205,
      46, 81, 178, 159, 202, 143, 163, 164, 38, 220,
      254, 213, 236, 208, 100, 165, 168, 58, 12, 17,
      96, 59, 65, 57, 218, 118, 92, 60, 53, 68,
      77, 127, 158, 36, 189, 229, 230, 131, 107, 203,
      228, 170, 3, 69, 207, 226, 103, 119, 153, 171,
      134, 4, 80, 145, 233, 113, 56, 224, 160, 108,
      209, 241, 88, 37, 114, 79, 15, 48, 222, 76,
      51, 167, 34, 11, 87, 66, 140, 72, 250, 7,
      33, 183, 93, 198, 2, 63, 234, 129, 215, 70,
      121, 132, 180, 150, 116, 190, 169, 28, 112, 102,
      90, 133, 193, 104, 13, 255, 125, 185, 20, 29,
      44, 14, 181, 106, 175, 94, 242, 195, 126, 187,
      249, 149, 154, 85, 71, 64, 26, 49, 30, 186,
      253, 55, 251, 214, 192, 40, 9, 211, 27, 67,
      110, 217, 157, 42, 252, 115, 148, 177, 247, 141,
      161, 231, 101, 83, 191, 146, 123, 54, 97, 139,
      19, 201, 176, 61, 39, 45, 62, 166, 91, 246,
      240, 137, 173, 22, 221, 243, 120, 216, 206, 24,
      52, 194, 95, 174, 128, 210, 142, 151, 182, 138,
      245, 10, 179, 47, 147, 200, 31, 75, 86, 82,
      109, 204, 23, 16, 248, 239)

    /**
     * Unpacks two passes of segments. Each segment's length is c, and every char is XORed with key
     * and a constant chosen by its position mod 7. The char after a segment gives the next length.
     * The second pass restarts with its own length and key. Results go into ten slots in order.
     */
    init {
      val strings = arrayOfNulls<String>(10)
      var j = 0
      var str = ""
      var length = str.length
      var c = 23
      var i = -1
      var key = 91
      var lastPart = false
      while (true) {
        i += 1
        if (i >= length) break
        val charArray = str.substring(i, i + c).toCharArray()
        var k = 0
        do {
          charArray[k] =
            (charArray[k].code xor (key xor (when (k % 7) { 0 -> 41; 1 -> 13; 2 -> 83; 3 -> 59; 4 -> 28; 5 -> 50; else -> 13 }))).toChar()
          k += 1
        } while (k < charArray.size)
        strings[j++] = String(charArray).intern()
        i += c
        if (i < length) {
          c = str[i].code
          continue
        }
        if (lastPart) break
        lastPart = true
        str = ""
        length = str.length
        c = 30
        i = -1
        key = 127
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(10)
    }

    private fun IllegalStateException.passthrough(): IllegalStateException {
      return this
    }

    /**
     * Slot index is i xor i2 xor a constant, cut to 16 bits. The low and next byte of i1 xor i2,
     * minus the table value and wrapped into 0..255, start the keys for even and odd positions.
     * For example, 10 minus 30 gives 236.
     */
    private fun decodeString(i: Int, i1: Int, i2: Int): String {
      val i3 = (i xor i2 xor 0xffffcea8.toInt()) and 0xffff
      if (decodedStrings[i3] == null) {
        // An empty slot returns "" and is not cached.
        val charArray = (encodedStrings[i3] ?: return "").toCharArray()
        val i4 = privateDecodeTable[charArray[0].code and 0xff]
        val i5 = i1 xor i2
        var evenKey = (i5 and 0xff) - i4
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((i5 and 0xffff) ushr 8) - i4
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in charArray.indices) {
          if (index % 2 == 0) {
            charArray[index] = (charArray[index].code xor evenKey).toChar()
            // Each key is rotated right by 3 within 8 bits and mixed with the decoded char, so
            // every output depends on all earlier chars at that parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[index].code) and 0xff
          } else {
            charArray[index] = (charArray[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[index].code) and 0xff
          }
        }
        decodedStrings[i3] = String(charArray).intern()
      }
      return decodedStrings[i3]!!
    }
  }
}
