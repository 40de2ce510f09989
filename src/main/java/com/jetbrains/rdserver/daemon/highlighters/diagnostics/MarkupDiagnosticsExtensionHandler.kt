/*
 * Answers two protocol requests that dump a document's registered highlighters: one returns full
 * highlighter models, and the other returns their ids, their count and the current document
 * version. The handler finds its MarkupDiagnostics extension on the contributor through a Key
 * whose name is produced when the companion is initialized, by a small string-table decoder.
 * isDebugMode uses the same Key to read the extension's debug flag. consume must run before dump
 * requests arrive, because it is what installs their handlers.
 */
package com.jetbrains.rdserver.daemon.highlighters.diagnostics

import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HighlighterIdList
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.MarkupDumpInfo
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

class MarkupDiagnosticsExtensionHandler : BackendProtocolMarkupModelExtensionHandler {
    companion object {
        // Per-position xor keys used when unpacking the string table
        private val CHUNK_KEYS = intArrayOf(33, 26, 76, 16, 101, 47, 97)

        // Maps the first char of an encoded entry to the key offset used to decode it
        private val BYTE_PERMUTATION = intArrayOf(
            91, 187, 101, 56, 75, 213, 142, 227, 19, 240,
            78, 196, 193, 98, 190, 58, 118, 40, 143, 250,
            222, 71, 254, 184, 108, 21, 67, 205, 77, 224,
            12, 225, 76, 172, 92, 115, 192, 221, 136, 185,
            106, 204, 66, 55, 217, 41, 249, 207, 173, 139,
            252, 64, 96, 30, 245, 11, 161, 3, 219, 140,
            155, 85, 114, 86, 89, 2, 45, 109, 116, 198,
            1, 208, 212, 135, 177, 130, 57, 22, 117, 63,
            54, 23, 157, 176, 49, 33, 5, 131, 46, 170,
            180, 61, 132, 128, 152, 90, 125, 215, 236, 68,
            39, 119, 52, 4, 120, 145, 105, 153, 72, 79,
            191, 62, 97, 74, 127, 253, 70, 50, 10, 144,
            51, 27, 20, 129, 37, 166, 231, 216, 203, 138,
            237, 133, 194, 103, 15, 44, 24, 123, 94, 189,
            6, 107, 160, 214, 241, 233, 162, 197, 104, 164,
            31, 167, 8, 158, 209, 242, 156, 124, 35, 32,
            59, 243, 83, 186, 122, 178, 126, 134, 141, 223,
            168, 154, 18, 159, 65, 183, 110, 151, 99, 211,
            188, 14, 60, 7, 244, 210, 111, 9, 147, 179,
            93, 182, 218, 84, 251, 150, 42, 13, 102, 248,
            0, 34, 137, 169, 95, 26, 206, 235, 232, 16,
            113, 234, 199, 229, 175, 29, 73, 171, 36, 220,
            195, 38, 201, 228, 174, 87, 43, 149, 53, 48,
            17, 181, 246, 69, 112, 88, 226, 47, 25, 200,
            239, 202, 82, 163, 148, 238, 146, 28, 80, 230,
            165, 255, 81, 100, 121, 247
        )

        /**
         * Built once during companion initialization. This field, decodedStrings and the two
         * tables above must stay declared before KEY, because Kotlin runs companion initializers
         * in textual order and KEY's initializer reads them.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()
        /**
         * Cache parallel to encryptedStrings, filled slot by slot on first use by decodeString.
         */
        private val decodedStrings = arrayOfNulls<String>(4)

        private val KEY = Key<MarkupDiagnostics>(
            decodeString(
                403237236,
                403228647,
                139186601925579L.toInt()
            )
        )

        /**
         * Returns false both when the contributor has no diagnostics extension and when the
         * extension's isDebugMode property holds no value.
         */
        fun isDebugMode(contributor: BackendMarkupModelContributor): Boolean {
            val extension = contributor.getExtension(KEY) ?: return false
            return extension.isDebugMode?.valueOrNull ?: false
        }

        // Splits the packed literals into length-prefixed entries and removes their first xor layer
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            val blobs = arrayOf("", "")
            // Length of the first entry in each blob; every later entry is preceded by one char
            // whose code gives its length, read at the end of the loop.
            val firstLengths = intArrayOf(8, 11)
            val keyBases = intArrayOf(34, 17)
            for (part in blobs.indices) {
                val blob = blobs[part]
                // An empty blob adds no entries and leaves its slots null.
                if (blob.isEmpty()) continue
                var chunkLength = firstLengths[part]
                var offset = 0
                while (true) {
                    val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                    for (index in chars.indices) {
                        // The key depends on the blob and on the char's position inside its entry,
                        // cycling through CHUNK_KEYS every 7 chars, so position 7 reuses the key
                        // of position 0.
                        chars[index] = (chars[index].code xor (keyBases[part] xor CHUNK_KEYS[index % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    offset += chunkLength
                    // Stops once the entry just read reaches the blob end; otherwise the next char
                    // is read as a length prefix and skipped.
                    if (offset >= blob.length) {
                        break
                    }
                    chunkLength = blob[offset].code
                    offset++
                }
            }
            return strings
        }

        // Decodes and caches one entry of the string table
        private fun decodeString(selector: Int, seedA: Int, seedB: Int): String {
            // Only the low 16 bits of the combined selector and seed pick the table slot.
            val index = (selector xor seedB xor 0xfffff2bc.toInt()) and 0xffff
            // A cached result is returned directly, so each slot is decoded at most once.
            decodedStrings[index]?.let { return it }
            val chars = (encryptedStrings[index] ?: return "").toCharArray()
            // The low byte of the first encoded char selects a shift from BYTE_PERMUTATION, which
            // is subtracted from both starting keys.
            val shift = BYTE_PERMUTATION[chars[0].code and 0xff]
            val seed = seedA xor seedB
            var evenKey = (seed and 0xff) - shift
            // Wraps into 0..255; for example, a seed low byte of 10 and a shift of 30 give -20,
            // which becomes 236.
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key starts from the seed's second byte instead of its low byte.
            var oddKey = ((seed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The next key is the current key rotated right by 3 bits within a byte, xored
                    // with the char just decoded; for example, key 0x01 rotates to 0x20. Even and
                    // odd positions keep separate key chains.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }
    }

    override fun consume(
        lifetime: Lifetime,
        extensions: List<MarkupModelExtension>,
        contributor: BackendMarkupModelContributor
    ) {
        val extension = contributor.getExtension(KEY) ?: return

        // Each request snapshots all registered highlighters and the document version, and builds
        // models against that version. Highlighters for which createModel returns null are left
        // out. Every stored highlighter must be a RangeMarkerEx, or the cast throws.
        extension.dumpAllHighlighters.set { _: Lifetime, _: Int ->
            val highlighters = contributor.storage.allRegistered
            val version = contributor.currentDocumentVersion()

            return@set RdTask.fromResult(
                HighlighterList(
                    highlighters.mapNotNull {
                        contributor.createModel(it as RangeMarkerEx, version)
                    }
                )
            )
        }

        extension.dumpMarkupInfo.set { _: Lifetime, _: Int ->
            val highlighters = contributor.storage.allRegistered
            // ids keeps storage order, and the count sent is its size, so it always matches the id
            // list in the same reply.
            val ids = highlighters.map { (it as RangeMarkerEx).id }

            return@set RdTask.fromResult(
                MarkupDumpInfo(
                    HighlighterIdList(ids),
                    ids.count(),
                    contributor.currentDocumentVersion()
                )
            )
        }
    }
}
