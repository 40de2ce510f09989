/*
 * Answers message dialogs on the backend host, showing a real dialog only in some client contexts.
 * When the current client is local, or the unattended host is under its controller client id, the
 * call goes to the superclass. Otherwise it logs the title, message and options, classifies the
 * button set as a MessageBoxType and returns an answer at once. The companion object keeps a
 * lazily filled cache of decoded strings that supplies the labels in that log line.
 */
package com.jetbrains.rdserver.ui

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.ui.messages.MessagesServiceImpl
import com.jetbrains.ide.model.notifications.MessageBoxType
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.awt.Component
import javax.swing.Icon

class BackendMessagesService : MessagesServiceImpl() {
  companion object {
    // Per-string offset, selected by the first character of an encoded string
    private val SHIFT_TABLE = intArrayOf(
      11, 21, 201, 243, 113, 103, 42, 24, 132, 157,
      250, 167, 89, 28, 51, 84, 211, 1, 23, 118,
      80, 148, 209, 20, 146, 133, 196, 164, 116, 192,
      4, 15, 223, 227, 136, 59, 210, 46, 106, 183,
      159, 186, 155, 47, 71, 233, 125, 193, 218, 19,
      195, 169, 126, 81, 214, 35, 191, 49, 208, 231,
      204, 246, 110, 248, 99, 62, 205, 232, 111, 79,
      242, 176, 0, 39, 181, 226, 254, 56, 57, 34,
      114, 69, 177, 150, 88, 68, 140, 97, 70, 3,
      137, 122, 190, 180, 207, 50, 60, 174, 166, 213,
      30, 16, 115, 117, 229, 43, 173, 134, 76, 108,
      29, 220, 251, 95, 228, 179, 139, 101, 144, 93,
      170, 37, 44, 153, 165, 247, 236, 26, 200, 7,
      2, 182, 94, 86, 130, 147, 92, 18, 66, 142,
      235, 48, 239, 107, 129, 217, 185, 75, 77, 197,
      189, 55, 188, 13, 14, 112, 36, 215, 127, 5,
      53, 244, 74, 203, 33, 121, 90, 212, 206, 124,
      54, 63, 41, 143, 224, 149, 249, 52, 158, 219,
      230, 216, 27, 175, 199, 241, 22, 25, 9, 178,
      161, 253, 225, 238, 96, 100, 160, 58, 202, 123,
      252, 91, 87, 67, 171, 40, 255, 65, 131, 198,
      32, 12, 187, 8, 240, 245, 72, 104, 98, 128,
      73, 64, 172, 109, 45, 184, 85, 10, 154, 6,
      105, 221, 168, 78, 119, 156, 194, 82, 234, 237,
      31, 120, 102, 222, 17, 138, 151, 163, 61, 135,
      162, 141, 152, 145, 38, 83
    )

    /**
     * Built once when the companion initialises; decodeString reads its slots by index.
     */
    private val encodedStrings: Array<String?> = decodePool()
    /**
     * One cache entry per pool slot; a slot is decoded on first use and then reused.
     */
    private val decodedStrings = arrayOfNulls<String>(5)

    private val logger = Logger.getInstance(BackendMessagesService::class.java)

    /**
     * The second call starts at the count returned by the first, so its chunks follow the first
     * call's in the pool.
     */
    private fun decodePool(): Array<String?> {
      val pool = arrayOfNulls<String>(5)
      val count = splitChunks("", 7, 11, pool, 0)
      splitChunks("", 11, 97, pool, count)
      return pool
    }

    // Each chunk is preceded by a character holding its length; the first length is given
    private fun splitChunks(data: String, firstLength: Int, salt: Int, pool: Array<String?>, start: Int): Int {
      // With no data no slot is written, and those slots stay null.
      if (data.isEmpty()) return start
      var count = start
      var chunkLength = firstLength
      // Starts at -1 so the increment gives 0 for the first chunk; later the increment steps past
      // the length character. Example: first length 7 reads characters 0..6, data[7] gives the
      // next length, and that chunk starts at 8.
      var offset = -1
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The mask repeats every seven positions within a chunk and is XORed with the salt, so
          // applying the same XOR again restores the character.
          val mask = when (index % 7) {
            0 -> 58
            1 -> 10
            2 -> 53
            3 -> 69
            4 -> 103
            5 -> 44
            else -> 72
          }
          chars[index] = (chars[index].code xor (salt xor mask)).toChar()
        }
        // The pool has five slots, so a sixth chunk would make this write throw.
        pool[count++] = String(chars).intern()
        offset += chunkLength
        if (offset >= data.length) {
          return count
        }
        chunkLength = data[offset].code
      }
    }

    // Strings are stored encoded and decoded lazily, cached by slot
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept; a slot outside the pool or holding null yields an empty
      // string.
      val slot = (selector xor key xor 0xffffb6d3.toInt()) and 0xffff
      if (encodedStrings.getOrNull(slot) == null) return ""
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The shift comes from the low byte of the first stored character, which is itself decoded
        // in the loop below.
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Wraps into 0..255, e.g. low byte 10 with shift 20 gives -10, then 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys; each key is rotated right by 3 within a byte
        // and XORed with the character just decoded, so every output depends on earlier ones of
        // the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Cached per slot, so later calls for the same slot get this result whatever seed they
        // pass.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  override fun showMessageDialog(project: Project?,
                                 parentComponent: Component?,
                                 message: String?,
                                 title: String?,
                                 options: Array<out String>,
                                 defaultOptionIndex: Int,
                                 focusedOptionIndex: Int,
                                 icon: Icon?,
                                 doNotAskOption: DoNotAskOption?,
                                 alwaysUseIdeaUI: Boolean,
                                 helpId: String?): Int {
    // Local clients and the controller in unattended mode get the real dialog.
    if (shouldDelegateToSuper()) {
      return super.showMessageDialog(project, parentComponent, message, title, options, defaultOptionIndex,
                                     focusedOptionIndex, icon, doNotAskOption, alwaysUseIdeaUI, helpId)
    }
    val key = 136482592856994L.toInt()
    // The same key is used for all three label lookups.
    logger.info(decodeString(-1417128840 - -22776, -1417128840 - -12749, key) + title +
                decodeString(-1417128840 - -22779, -1417128840 - -22888, key) + message +
                decodeString(-1417128840 - -22778, 1417128840 - 15912, key) + options.joinToString(", "))

    val optionsList = options.toList()
    // Matches exact, ordered lists of the localized button texts; any other set, custom labels
    // included, is treated as OKCANCEL.
    val dialogType = when {
      optionsList == listOf(CommonBundle.getOkButtonText()) -> MessageBoxType.OK
      optionsList == listOf(CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText()) -> MessageBoxType.OKCANCEL
      optionsList == listOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText()) -> MessageBoxType.YESNO
      optionsList == listOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText(), CommonBundle.getCancelButtonText()) -> MessageBoxType.YESNOCANCEL
      else -> MessageBoxType.OKCANCEL
    }

    // An OK-only dialog returns 0, its single option, without asking the helper.
    if (dialogType == MessageBoxType.OK) {
      return 0
    }

    // The helper decides from the title whether the caller's default index may be returned.
    val canUseDefault = BackendFeelLuckyUiHelper.getInstance().mayUseDefaultValueInMessageBox(title)
    if (canUseDefault) return defaultOptionIndex
    // Types with a cancel choice, and unrecognised sets, give -1; YESNO gives 1, the No position.
    return if (dialogType == MessageBoxType.YESNOCANCEL || dialogType == MessageBoxType.OKCANCEL) -1 else 1
  }

  private fun shouldDelegateToSuper(): Boolean {
    // Checked first, so UnattendedHostManager is not consulted for local clients.
    if (ClientId.isCurrentlyUnderLocalId) return true

    val unattendedHostManager = UnattendedHostManager.getInstance()
    return unattendedHostManager.isUnattendedMode && unattendedHostManager.isUnderControllerClientId
  }
}
