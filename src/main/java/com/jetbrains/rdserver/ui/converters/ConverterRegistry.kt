/*
 * Converts a Swing component into a Be UI control by looking up a converter for the component's
 * runtime class and running it under pinned track options. While converting, the client id service
 * (when present) holds the pinned id, or null if that id is not valid, and the previous value is
 * put back afterwards. A JComponent result is then wrapped with action behaviors and, if its
 * border has non-zero insets, given a matching margin. A private routine rebuilds cached strings
 * for trace messages, and a helper turns plain text into a label control.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.util.ui.JBInsets
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.BeScaleUtil
import java.awt.Component
import javax.swing.JComponent

//region String decoding for stored messages
private val decodedStrings = arrayOfNulls<String>(6)
private val decodeCache = arrayOfNulls<String>(6)

/**
 * Derives a slot index from indexKey and mask and returns the cached string when present;
 * otherwise it XORs even and odd positions with two separate 8-bit rolling keys, then interns and
 * caches the result.
 */
private fun defuscate(indexKey: Int, seedKey: Int, mask: Int): String {
    val index = (indexKey xor mask xor 0xFFFFFE17.toInt()) and 0xFFFF
    // getOrNull also covers an index past the array's end, so such keys return early, like empty
    // slots.
    if (decodedStrings.getOrNull(index) == null) return ""
    val cached = decodeCache[index]
    if (cached != null) {
        return cached
    }
    val chars = decodedStrings[index]!!.toCharArray()
    // The low byte of the first character picks the offset from decodeTable; a byte past the
    // table's end uses 46 instead.
    val offset = if (chars[0].code and 0xFF < decodeTable.size) decodeTable[chars[0].code and 0xFF] else 46
    val key = seedKey xor mask
    var evenKey = (key and 0xFF) - offset
    // Adding 256 wraps a negative key back into 0..255; the odd key below does the same.
    if (evenKey < 0) { evenKey += 256 }
    var oddKey = ((key and 0xFFFF) ushr 8) - offset
    if (oddKey < 0) { oddKey += 256 }
    for (position in chars.indices) {
        val current = chars[position]
        if (position % 2 == 0) {
            chars[position] = (current.code xor evenKey).toChar()
            // Rotates the key right by 3 within a byte, then mixes in the just-decoded character,
            // so each key depends on the output before it.
            evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code
            evenKey = evenKey and 0xFF
        } else {
            chars[position] = (current.code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code
            oddKey = oddKey and 0xFF
        }
    }
    val string = String(chars).intern()
    decodeCache[index] = string
    return string
}

private val decodeTable = intArrayOf(
    184, 117, 9, 32, 226, 93, 248, 175, 138, 22, 18, 11, 220, 190, 244, 239,
    140, 227, 47, 25, 221, 21, 215, 193, 122, 58, 71, 230, 62, 91, 141, 243,
    44, 170, 78, 156, 207, 192, 80, 132, 218, 189, 29, 130, 82, 208, 28, 145,
    67, 229, 84, 245, 235, 133, 26, 66, 90, 89, 180, 234, 50, 121, 110, 198,
    72, 181, 57, 161, 52, 173, 116, 125, 202, 137, 167, 97, 228, 139, 240, 233,
    70, 37, 12, 195, 136, 186, 143, 124, 115, 225, 131, 247, 76, 217, 223, 85,
    15, 194, 14, 126, 41, 153, 179, 96, 164, 151, 213, 254, 119, 0, 231, 19,
    10, 157, 174, 24, 129, 33, 3, 99, 120, 177, 63, 39, 100, 168, 253, 30,
    59, 214, 203, 103, 35, 108, 162, 92, 88, 69, 83, 210, 149, 109, 251, 118,
    255, 150, 64, 17, 128, 159, 56, 40, 237, 86, 165, 201, 183, 48, 31, 105,
    205, 147, 101, 176, 2, 45, 134, 1, 142, 172, 94, 187, 114, 182, 55, 204,
    106, 81, 98, 102, 219, 252, 23, 61, 224, 54, 185, 146, 73, 200, 216, 196,
    20, 155, 163, 27, 249, 212, 53, 51, 197, 135, 241, 49, 169, 8, 13, 104,
    77, 60, 222, 158, 6, 144, 148, 36, 112, 250, 236, 160, 206, 75, 209, 87,
    166, 211, 178, 38, 42, 34, 111, 7, 127, 5, 152, 68, 16, 191, 4, 79,
    171, 123, 246, 74, 188, 242, 95, 107, 238, 43, 199, 65, 113, 154, 232
)
//endregion

/**
 * Converts Swing [Component] into Be UI model [BeControl].
 *
 * @param trackOptions specify options for components tracking
 * @param lifetime lifetime to track UI updates
 */
fun Component.toBeModel(
  trackOptions: TrackOptions = TrackOptions.instance,
  lifetime: Lifetime = Lifetime.Eternal
): BeControl {
  // Every nested converter gets these pinned options, so the whole tree shares one client id.
  val sharedModelOptions = TrackOptions.pinClientId(trackOptions)
  val clientId = sharedModelOptions.clientId
  val clientIdService = ClientIdService.tryGetInstance()

  val result =
    if (clientIdService != null) {
      // an invalid client id is replaced with null for the duration of the conversion
      val clientIdValue =
        if (!clientIdService.isValid(clientId)) {
          val logger = ClientId.clientIdLogger
          // The message and the stack trace are built only when trace logging is on.
          if (logger.isTraceEnabled) {
            val key = 86993739946810L.toInt()
            logger.trace(
              defuscate(822633774, 822633431, key) + clientId +
              defuscate(822633769, -822609962, key) + Throwable().fillInStackTrace()
            )
          }
          null
        } else {
          clientId?.value
        }
      // The finally block puts this value back even if a converter throws.
      val current = clientIdService.clientIdValue
      try {
        clientIdService.clientIdValue = clientIdValue

        // The converter is chosen by the component's runtime class, not the static type.
        RdConverterRegistry.getConverter(javaClass).convert(this, sharedModelOptions, lifetime)
      } finally {
        clientIdService.clientIdValue = current
      }
    } else {
      // Without a client id service, conversion runs with no client id change.
      RdConverterRegistry.getConverter(javaClass).convert(this, sharedModelOptions, lifetime)
    }

  return if (this is JComponent) {
    var wrappedResult = ActionConverterUtil.wrapWithActionBehaviors(this, result, lifetime)

    // A margin is added only when the border reports non-zero insets.
    if (!isEmptyBorder) {
      wrappedResult = wrappedResult.withMargin {
        val insets = this@toBeModel.border.getBorderInsets(this@toBeModel)

        // JBInsets are descaled before use; other Insets are used as they are.
        if (insets is JBInsets) {
          margin(
            BeScaleUtil.descale(insets.left),
            BeScaleUtil.descale(insets.top),
            BeScaleUtil.descale(insets.right),
            BeScaleUtil.descale(insets.bottom)
          )
        } else {
          margin(insets.left, insets.top, insets.right, insets.bottom)
        }
      }
    }

    wrappedResult
  } else {
    result
  }
}

/**
 * True when there is no border, the border reports no insets, or all four insets are zero.
 */
private val JComponent.isEmptyBorder: Boolean
  get() {
    val border = border ?: return true
    val insets = border.getBorderInsets(this) ?: return true

    return (insets.left == 0) && (insets.top == 0) && (insets.right == 0) && (insets.bottom == 0)
  }

/**
 * Transforms [String] text into [BeLabel] control.
 */
fun String.toBeLabel(): BeLabel =
  BeLabel(false).apply {
    // Puts the receiver string into the label's text property.
    text
      .set(this@toBeLabel)
  }
