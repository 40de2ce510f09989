/*
 * Chooses how a popup requested at a RelativePoint is placed on the client. getPointContext picks
 * a popup context. It checks for a guest point, then for a projected component, and then asks each
 * registered provider in turn. getPositionFromRelativePoint turns the point's offset into a pair
 * of owner and popup positions. For an owner with a positive size, findAnchors matches the x and y
 * offsets separately against owner and popup sizes, and Anchor.toPosition combines the results.
 * Otherwise a fixed threshold test picks corner positions. The companion also builds a string
 * table when it initializes, resolves the extension point name from it and caches each resolved
 * slot.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeComponentPosition
import com.jetbrains.ide.model.uiautomation.BeMousePositionPopupContext
import com.jetbrains.ide.model.uiautomation.BePopupContext
import com.jetbrains.ide.model.uiautomation.BePopupPoint
import com.jetbrains.ide.model.uiautomation.BeScreenPointPopupContext
import com.jetbrains.rd.ui.util.Anchor
import com.jetbrains.rdserver.actions.GuestPoint
import com.jetbrains.rdserver.unattendedHost.isProjected
import java.awt.Dimension
import kotlin.math.abs

interface BeBackendContextProvider {

    /**
     * Returns a context for the point, or null so that getPointContext asks the next registered
     * provider. desiredSize may be null.
     */
    fun tryGetContext(point: RelativePoint, desiredSize: Dimension?): BePopupContext?

    companion object {

        // Per-position masks of the first decoding pass of the packed string table
        private val STRING_CHUNK_MASKS = intArrayOf(96, 21, 46, 90, 69, 58, 124)

        // Shift table of the second decoding pass, indexed by the low byte of the first char
        private val STRING_KEY_TABLE = intArrayOf(
            153, 74, 84, 102, 34, 230, 216, 139, 122, 17, 101, 73, 61, 228, 135, 20,
            184, 199, 31, 1, 209, 191, 49, 150, 156, 126, 92, 14, 231, 187, 163, 82,
            212, 0, 91, 222, 25, 165, 218, 108, 132, 240, 63, 149, 5, 90, 236, 23,
            119, 147, 2, 124, 114, 249, 69, 125, 207, 143, 219, 29, 241, 64, 57, 221,
            98, 159, 100, 227, 201, 177, 151, 51, 194, 140, 43, 208, 79, 37, 203, 28,
            210, 145, 179, 72, 36, 173, 112, 171, 234, 237, 95, 144, 154, 142, 94, 174,
            111, 244, 129, 71, 33, 44, 185, 97, 75, 40, 127, 86, 175, 225, 233, 198,
            254, 68, 226, 53, 87, 130, 238, 16, 182, 42, 66, 62, 99, 89, 162, 181,
            27, 105, 45, 24, 116, 180, 70, 55, 19, 7, 56, 38, 39, 229, 12, 164,
            214, 247, 251, 21, 155, 13, 88, 106, 81, 157, 76, 161, 245, 54, 167, 192,
            59, 77, 80, 26, 250, 96, 109, 107, 120, 18, 85, 158, 118, 60, 186, 83,
            93, 170, 4, 32, 204, 110, 205, 134, 168, 115, 128, 166, 252, 217, 148, 213,
            178, 223, 3, 58, 78, 197, 146, 15, 48, 41, 8, 35, 202, 123, 206, 232,
            253, 10, 133, 104, 189, 196, 224, 50, 200, 255, 136, 117, 65, 103, 246, 22,
            67, 239, 172, 235, 11, 220, 152, 9, 113, 30, 193, 52, 169, 46, 188, 138,
            195, 47, 190, 242, 248, 211, 183, 121, 176, 215, 6, 243, 131, 137, 141, 160
        )

        // Declared before EP because companion properties initialize in declaration order, and
        // EP's initializer reads this table and the cache below.
        private val encryptedStrings: Array<String> = decodeStringTable()
        // Per-slot cache for decryptString, sized like the table from decodeStringTable. A filled
        // slot is returned without recomputing it.
        private val decryptedStrings = arrayOfNulls<String>(9)

        var EP: ExtensionPointName<BeBackendContextProvider> =
            ExtensionPointName(decryptString(-1766246266, 1766257747, 1766250991))

        // The order matters. A GuestPoint origin yields a mouse-position context, and a projected
        // component yields a screen-point context from absolute screen coordinates, before any
        // provider is asked. The first non-null provider result wins, and null means no rule
        // applied.
        fun getPointContext(point: RelativePoint, desiredSize: Dimension?): BePopupContext? {
            if (point.originalPoint is GuestPoint) {
                return BeMousePositionPopupContext()
            }

            if (isProjected(point.component)) {
                return BeScreenPointPopupContext(point.screenPoint.x, point.screenPoint.y)
            }

            for (contextProvider in EP.extensions) {
                val context = contextProvider.tryGetContext(point, desiredSize)
                if (context != null) return context
            }

            return null
        }

        // A component whose width or height is not positive is treated as having no owner, so only
        // the raw offset and content size decide. The first element of the pair is the owner
        // position and the second is the popup position.
        fun getPositionFromRelativePoint(ownerId: String, point: RelativePoint, contentDesiredSize: Dimension?): BePopupPoint {
            val originalComponent = point.originalComponent
            val originalPointX = point.originalPoint.x
            val originalPointY = point.originalPoint.y

            val ownerAndPopupPositions = if (originalComponent.size.width > 0 && originalComponent.size.height > 0) {
                getPositionFromExistingVisibleOwner(
                    originalPointX, originalPointY,
                    originalComponent.size,
                    contentDesiredSize
                )
            } else {
                getPositionFromNonExistingOrNonVisibleOwner(originalPointX, originalPointY, contentDesiredSize)
            }

            return BePopupPoint(ownerId, ownerAndPopupPositions.first, ownerAndPopupPositions.second)
        }

        fun getPositionFromNonExistingOrNonVisibleOwner(
            x: Int,
            y: Int,
            contentDesiredSize: Dimension?
        ): Pair<BeComponentPosition, BeComponentPosition> {
            val threshold = 10
            var ownerSide = BeComponentPosition.UNDEFINED
            var popupSide = BeComponentPosition.UNDEFINED
            val absOriginalPointX = abs(x)

            // With x = 3 and y = -2 both are within 10, giving TOP_LEFT for both. With x = 3 and y
            // = -40, the owner gets BOTTOM_LEFT and the popup TOP_LEFT. With x = 3 and y = 40,
            // neither branch matches, so both stay UNDEFINED.
            if (absOriginalPointX < threshold) {
                val absOriginalPointY = abs(y)
                if (absOriginalPointY < threshold) {
                    ownerSide = BeComponentPosition.TOP_LEFT
                    popupSide = BeComponentPosition.TOP_LEFT
                } else if (y < threshold) {
                    ownerSide = BeComponentPosition.BOTTOM_LEFT
                    popupSide = BeComponentPosition.TOP_LEFT
                }
            } else if ((x - (contentDesiredSize?.width ?: 0)) < threshold) {
                ownerSide = BeComponentPosition.BOTTOM_RIGHT
                popupSide = BeComponentPosition.TOP_RIGHT
            }

            return Pair(ownerSide, popupSide)
        }

        fun getPositionFromExistingVisibleOwner(
            x: Int,
            y: Int,
            ownerDesiredSize: Dimension,
            contentDesiredSize: Dimension?
        ): Pair<BeComponentPosition, BeComponentPosition> {
            // A null content size becomes a zero Dimension, so on each axis only the offset is
            // compared against the owner's edges.
            val targetSizeWithoutLongPrimaryAxis = if (contentDesiredSize != null) {
                contentDesiredSize
            } else {
                Dimension()
            }

            // When no anchor pair fits on either axis, the result is UNDEFINED for both sides.
            return getPosition(x, y, ownerDesiredSize, targetSizeWithoutLongPrimaryAxis)
                ?: Pair(BeComponentPosition.UNDEFINED, BeComponentPosition.UNDEFINED)
        }

        private fun getPosition(
            originalPointX: Int,
            originalPointY: Int,
            ownerSize: Dimension,
            targetSize: Dimension
        ): Pair<BeComponentPosition, BeComponentPosition>? {
            // The two axes are solved independently, and a failure on either one makes the whole
            // result null.
            val primaryAnchor = findAnchors(originalPointX, ownerSize.width, targetSize.width)
                ?: return null
            val secondaryAnchor = findAnchors(originalPointY, ownerSize.height, targetSize.height)
                ?: return null

            // Joins the owner's x and y anchors into one position, and the popup's x and y anchors
            // into the other.
            val primaryAxisPosition = Anchor.toPosition(primaryAnchor.first, secondaryAnchor.first)
            val secondaryAxisPosition = Anchor.toPosition(primaryAnchor.second, secondaryAnchor.second)

            return Pair(primaryAxisPosition, secondaryAxisPosition)
        }

        /**
         * @return pair of anchors, one is for owner component, other one for popup
         */
        private fun findAnchors(popupOffset: Int, ownerSide: Int, popupSide: Int, tolerance: Int = 10): Pair<Anchor, Anchor>? {
            // Tries every owner anchor against every popup anchor in Anchor.values() order and
            // returns the first pair whose difference is strictly under the tolerance, so enum
            // order settles ties. For example, with an owner anchor value of 1, a popup anchor
            // value of 0, an owner size of 100, a popup size of 40 and an offset of 95, the
            // difference is 100 - (0 + 95) = 5, so that pair is taken.
            for (componentAnchor in Anchor.values()) {
                for (popupAnchor in Anchor.values()) {
                    val componentPos = ownerSide * componentAnchor.value
                    val anchorOffset = popupSide * popupAnchor.value + popupOffset
                    val res = componentPos - anchorOffset
                    if (abs(res) < tolerance) {
                        return Pair(componentAnchor, popupAnchor)
                    }
                }
            }

            return null
        }

        // Unpacks the length-prefixed chunks of both packed sources into the string table
        private fun decodeStringTable(): Array<String> {
            // Both sources together must hold at most nine chunks, since count indexes this
            // fixed-size array.
            val table = arrayOfNulls<String>(9)
            var count = 0
            // Each triple holds the packed data, the length of its first chunk and its key.
            for ((data, firstChunkLength, key) in listOf(Triple("", 7, 113), Triple("", 16, 72))) {
                if (data.isEmpty()) continue
                var chunkLength = firstChunkLength
                var offset = 0
                while (true) {
                    val chars = data.substring(offset, offset + chunkLength).toCharArray()
                    var j = 0
                    do {
                        // Each char is xored with the key and the mask for its position modulo 7.
                        // The position restarts at zero for every chunk.
                        chars[j] = (chars[j].code xor (key xor STRING_CHUNK_MASKS[j % 7])).toChar()
                        j++
                    } while (j < chars.size)
                    // Entries are stored in order across both sources, so a slot number depends on
                    // how many chunks came before.
                    table[count++] = String(chars).intern()
                    offset += chunkLength
                    if (offset >= data.length) break
                    // Every chunk after the first is preceded by one char whose code is its
                    // length, and that char is skipped before the next substring.
                    chunkLength = data[offset].code
                    offset++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // The slot is the low 16 bits of the mixed arguments. A slot that is out of range or
            // empty yields an empty string.
            val slot = (index xor key xor 0xffffe161.toInt()) and 0xffff
            if (encryptedStrings.getOrNull(slot) == null) return ""
            decryptedStrings[slot]?.let { return it }

            val chars = encryptedStrings[slot].toCharArray()
            // The shift is read from the table by the low byte of the first char. The
            // even-position key comes from the low byte of seed xor key, and the odd-position key
            // from the next byte. Each is reduced by the shift and wrapped into 0 to 255, so a
            // byte of 10 with a shift of 30 gives -20 + 256 = 236.
            val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
            val mixed = seed xor key
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate rolling keys. After each char, its key is
            // rotated by three bits within a byte and xored with the decoded char, so chars must
            // be processed in order.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[j].code) and 0xff
                }
            }
            // Cached per slot, so later calls with the same slot return this interned string.
            val result = String(chars).intern()
            decryptedStrings[slot] = result
            return result
        }
    }
}
