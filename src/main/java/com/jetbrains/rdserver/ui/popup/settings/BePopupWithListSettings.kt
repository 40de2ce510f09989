/*
 * Configures a popup whose content is a Swing component, usually a JList, and adapts the model
 * built by the base settings so that it behaves as a selectable list. getBeModel builds the popup
 * through the superclass, then fixModel finds the first tree grid in the content and links its
 * selection, click and accept signals back to the callbacks held in this object's fields.
 * shouldScrollToPreselectedValue is read once, when the model is built, while the callbacks and
 * closeOnEnter are read each time an event fires. The companion holds a packed character table
 * that decryptString decodes on demand and caches.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.withCursor
import com.jetbrains.rd.ui.bedsl.extensions.applyToLiveDescendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire

import javax.swing.JComponent
import javax.swing.JList

// Extension of [BePopupSettings] for popups with list

class BePopupWithListSettings<T>(private val jComponent : JComponent?) : BePopupSettings() {

    var namerForFiltering : Function<in T, String>? = null // used to filter elements

    var itemSelectedCallback : Consumer<in T>? = null // used on elements in popups

    /**
     * The init block sets this to true, so scrolling to the selection stays on unless a caller
     * turns it off before getBeModel runs.
     */
    var shouldScrollToPreselectedValue = false

    var autoSelectIfEmpty : Boolean = false

    /**
     * Receives the whole selection as a set on accept, and only when at least one value is chosen.
     */
    var itemsChosenCallBack : Consumer<in Set<T>>? = null

    /**
     * Called once for each chosen value on accept, in the list's order.
     */
    var itemChosenCallBack : Consumer<in T>? = null

    /**
     * Run on every accept before any value callback, even when nothing is selected or the content
     * is not a JList.
     */
    var itemChosenRunnable : Runnable? = null

    /**
     * The popup opens focused and closes on Enter, and the component passed to the constructor
     * becomes its content.
     */
    init {
        requestFocus = true
        closeOnEnter = true
        content = jComponent
        shouldScrollToPreselectedValue = true
    }


    /**
     * Adds a hand cursor over the content built by the base settings.
     */
    override fun getBeContent(): BeControl {
        return super.getBeContent().withCursor(BeCursor.HAND)
    }

    override fun getBeModel(lifetime: Lifetime): BeAbstractPopup {
        val popup = super.getBeModel(lifetime)
        fixModel(popup, lifetime)
        return popup
    }

    /**
     * Returns without changes when the content has no tree grid, and otherwise links only the
     * first grid found. When the component is not a JList, no selection callback fires and accept
     * reports no chosen values.
     */
    private fun fixModel(model : BeAbstractPopup, lifetime: Lifetime) {
        val bePanel = model.content.descendantsOfType(BeTreeGrid::class.java).firstOrNull() ?: return
        val list = jComponent as? JList<*>

        // The merging queue uses a 200 ms span, is active at once and hangs off a disposable
        // nested in the popup lifetime, so it is disposed together with the popup.
        MergingUpdateQueue(
            decryptString(1815251189, -1815263651, 80533116514066L.toInt()),
        200, true, jComponent, lifetime.createNestedDisposable()
        )

        // This also covers lines added later while the lifetime lasts. The callback gets the
        // JList's current selected value rather than a value bound to the line, and nothing is
        // sent on deselection or when the list has no selection.
        bePanel.applyToLiveDescendantsOfType(BeTreeGridLine::class.java, lifetime) { line ->
            if (list != null) {
                line.isSelected.advise(lifetime) { selected ->
                    @Suppress("UNCHECKED_CAST")
                    val selectedValue = list.selectedValue as? T ?: return@advise
                    if (selected) {
                        itemSelectedCallback?.consume(selectedValue)
                    }
                }
            }
        }

        // A real list filters rows as the user types, while other content only highlights the
        // matches.
        if (list != null) {
            bePanel.configuration.speedSearch.set(BeSpeedSearch.ENABLED_FILTER_AUTO)
        } else {
            bePanel.configuration.speedSearch.set(BeSpeedSearch.ENABLED_HIGHLIGHT)
        }
        // Moving past the last row wraps around to the first.
        bePanel.configuration.infiniteCycleScroll.set(true)

        // A click acts as accept, so the chosen-value callbacks run first. The popup then closes
        // with OK only if closeOnEnter is still set at click time.
        bePanel.mouseClicked.advise(lifetime) {
            model.accept.fire()
            if (closeOnEnter) {
                model.result.set(DialogResult.OK)
            }
        }


        if (shouldScrollToPreselectedValue) {
            bePanel.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
        }

        bePanel.configuration.selectOnMouseOver.set(true)

        // Order is the runnable, then the per-value callback, then the set. Example: with a, b and
        // a selected, itemChosenCallBack gets a, b, a and itemsChosenCallBack gets {a, b}.
        model.accept.advise(lifetime) {
            itemChosenRunnable?.run()
            @Suppress("UNCHECKED_CAST")
            val chosen = list?.selectedValuesList.orEmpty() as List<T>
            chosen.forEach { itemChosenCallBack?.consume(it) }
            if (chosen.isNotEmpty()) itemsChosenCallBack?.consume(chosen.toSet())
        }
    }

    private companion object {
        /**
         * Seven per-position keys, taken in turn by index % 7 while each chunk is unpacked.
         */
        private val chunkKeys = intArrayOf(120, 68, 92, 63, 75, 94, 120)

        /**
         * A 256-entry table indexed by the low byte of an entry's first character, which gives the
         * shift for its starting keys.
         */
        private val keyTable = intArrayOf(
            113, 246, 11, 155, 56, 96, 254, 4, 201, 207, 81, 34, 187, 165, 142, 141,
            6, 136, 253, 89, 243, 24, 45, 143, 200, 227, 193, 60, 61, 63, 37, 5,
            68, 245, 130, 153, 22, 26, 85, 118, 171, 121, 156, 35, 214, 237, 167, 29,
            15, 252, 7, 99, 28, 120, 86, 123, 115, 178, 188, 77, 79, 202, 209, 163,
            36, 59, 148, 195, 93, 12, 220, 112, 199, 116, 247, 144, 9, 41, 98, 234,
            69, 78, 27, 251, 176, 185, 44, 33, 127, 203, 55, 190, 20, 65, 18, 87,
            131, 168, 162, 8, 174, 169, 42, 92, 1, 172, 49, 233, 3, 189, 208, 74,
            249, 151, 160, 129, 10, 70, 241, 134, 57, 30, 157, 58, 228, 196, 179, 213,
            111, 106, 210, 67, 221, 194, 97, 126, 114, 197, 224, 229, 39, 76, 84, 82,
            43, 48, 88, 125, 158, 25, 159, 128, 182, 104, 248, 236, 230, 244, 47, 170,
            135, 250, 105, 38, 64, 21, 240, 46, 181, 139, 222, 109, 175, 72, 83, 138,
            119, 166, 145, 31, 216, 186, 242, 147, 232, 191, 205, 19, 100, 54, 51, 50,
            108, 198, 239, 212, 40, 140, 53, 183, 91, 102, 238, 161, 204, 206, 16, 14,
            95, 219, 32, 226, 218, 23, 107, 110, 255, 152, 13, 149, 154, 132, 17, 101,
            90, 225, 2, 124, 62, 146, 52, 173, 137, 66, 184, 80, 150, 94, 215, 75,
            192, 223, 177, 164, 180, 122, 71, 235, 73, 217, 117, 103, 211, 231, 133, 0
        )

        /**
         * Packed entries and their decoded copies, two slots each; a decoded slot stays null until
         * decryptString fills it.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Unpacks the obfuscated string table
        init {
            // Each chunk is XORed character by character with 92 xor the cycled chunk key and
            // stored in the next slot. The first chunk is eight characters long, and the character
            // right after each chunk gives the length of the next one.
            val strings = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 8
            var offset = -1
            while (length > 0) {
                offset++
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                var index = 0
                do {
                    chars[index] = (chars[index].code xor (92 xor chunkKeys[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                break
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(2)
        }

        // Decodes one entry of the obfuscated string table and caches it
        fun decryptString(key: Int, salt: Int, seed: Int): String {
            // The slot is key xor seed xor a fixed mask, cut to its low 16 bits. A slot outside
            // the table or holding null returns an empty result.
            val slot = (key xor seed xor 0xffffe7e6.toInt()) and 0xffff
            if (encryptedStrings.getOrNull(slot) == null) return ""
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // Both starting keys subtract this shift. The even key starts from the low byte of
                // salt xor seed, the odd key from its second byte, and each wraps into 0..255, so
                // a byte of 10 with a shift of 30 gives 236.
                val shift = keyTable[chars[0].code and 0xff]
                val mixed = salt xor seed
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // After decoding each character, its parity's key is rotated right by 3 within a
                // byte and XORed with the decoded character, so every output depends on the
                // earlier characters of the same parity.
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // Cached, so later calls for the same slot skip decoding.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
