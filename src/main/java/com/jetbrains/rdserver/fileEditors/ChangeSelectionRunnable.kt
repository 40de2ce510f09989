/*
 * Updates which guest file editor is marked as showing and focused, then records the new selection
 * on a guest editor manager. ChangeSelectionRunnable takes the old and new editors, first moves
 * the focus and showing marks from the old editor's components to the new one's, and then either
 * replaces the manager's selected composite and publishes a selectionChanged event, or switches
 * the selected editor inside a shared composite. For the controller client that last step runs
 * inside a CommandProcessor command; for any other client it runs directly. The companion object
 * builds a string table once when it is loaded and decodes entries on demand for the log message,
 * caching each decoded entry.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.unattendedHost.isControllerClientId

/**
 * Both editor-with-provider arguments may be null, and every step checks them separately, so a
 * selection that only gains or only loses an editor is handled by the same run().
 */
internal class ChangeSelectionRunnable(
    private val manager: GuestFileEditorManager,
    private val oldEditorWithProvider: FileEditorWithProvider?,
    private val newEditorWithProvider: FileEditorWithProvider?,
    private val sharedFileEditorManager: FileEditorManagerEx
) : Runnable {
    override fun run() {
        // Returns before any UI flag is touched or any event is published once the manager's
        // service lifetime has ended.
        if (manager.serviceLifetime.isNotAlive) return
        val oldEditor = oldEditorWithProvider?.fileEditor
        val newEditor = newEditorWithProvider?.fileEditor
        // A composite is looked up only when there is an editor, so a null editor always gives a
        // null composite here.
        val oldComposite = oldEditor?.let { manager.getComposite(it) }
        val newComposite = newEditor?.let { manager.getComposite(it) }

        // Focus is cleared on the editor's own component and, for a TextEditor, also on its inner
        // editor component, because the two are marked separately.
        if (oldEditor != null) {
            //unmark the old editor as focused
            UIUtil.markAsFocused(oldEditor.component, false)
            if (oldEditor is TextEditor) {
                UIUtil.markAsFocused(oldEditor.editor.component, false)
            }

            //hide the old editor only if it shares the composite with the new one
            if (oldComposite == newComposite) {
                // With different composites the old components keep their showing mark. Two null
                // composites also compare equal, so the old editor is then hidden as well.
                UIUtil.markAsShowing(oldEditor.component, false)
                if (oldEditor is TextEditor) {
                    UIUtil.markAsShowing(oldEditor.editor.component, false)
                }
            }
        }

        // The new editor gets both marks on its wrapper component and, for a TextEditor, on the
        // inner editor component too.
        if (newEditor != null) {
            //show new editor
            UIUtil.markAsShowing(newEditor.component, true)
            UIUtil.markAsFocused(newEditor.component, true)
            if (newEditor is TextEditor) {
                UIUtil.markAsShowing(newEditor.editor.component, true)
                UIUtil.markAsFocused(newEditor.editor.component, true)
            }
        }

        // for the controlling client the selection change runs as a command
        if (manager.session.clientId.isControllerClientId()) {
            // Runs the selection update as a command with no project, name or group id.
            CommandProcessor.getInstance().executeCommand(null, Runnable {
                // The log line is three decoded fragments, joined with the client id and the two
                // editors.
                GuestFileEditorManager.logger.info(
                    decryptString(-28527704, -28525104, STRING_SEED) + manager.session.clientId +
                        decryptString(-28527703, -28517819, STRING_SEED) + oldEditor +
                        decryptString(-28527698, -28516744, STRING_SEED) + newEditor
                )
                // A change of composite replaces the manager's selected composite and notifies
                // FILE_EDITOR_MANAGER listeners synchronously, with the shared manager as the
                // event source. The early return means setSelectedEditor is not called on this
                // path.
                if (oldComposite != newComposite) {
                    manager.selectedComposite = newComposite
                    val e = FileEditorManagerEvent(
                        sharedFileEditorManager, oldEditorWithProvider, newEditorWithProvider
                    )
                    manager.session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                        .selectionChanged(e)
                    return@Runnable
                }
                // Within the same composite only the selected tab changes, and no selectionChanged
                // event is published by this code. Nothing happens when either the new editor or
                // its composite is missing.
                if (newEditorWithProvider == null || newComposite == null) return@Runnable
                newComposite.setSelectedEditor(newEditorWithProvider)
            }, null, null)
        } else {
            // Does the same logging and selection steps as the command branch, but runs them
            // directly on the current call.
            GuestFileEditorManager.logger.info(
                decryptString(-28527704, -28525104, STRING_SEED) + manager.session.clientId +
                    decryptString(-28527703, -28517819, STRING_SEED) + oldEditor +
                    decryptString(-28527698, -28516744, STRING_SEED) + newEditor
            )
            if (oldComposite != newComposite) {
                manager.selectedComposite = newComposite
                val e = FileEditorManagerEvent(
                    sharedFileEditorManager, oldEditorWithProvider, newEditorWithProvider
                )
                manager.session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                    .selectionChanged(e)
                return
            }
            if (newEditorWithProvider == null || newComposite == null) return
            newComposite.setSelectedEditor(newEditorWithProvider)
        }
    }

    private companion object {
        /**
         * Mixed into every slot and key computation in decryptString, so each call site passes it
         * alongside its own id and key.
         */
        private const val STRING_SEED = 28508908

        // obfuscated string table, decoded when the class is loaded
        private val encryptedStrings: Array<String> = decodeStringTable()
        /**
         * Caches decoded entries by slot, so each slot is decoded at most once. It is filled
         * lazily by decryptString.
         */
        private val decryptedStrings = arrayOfNulls<String>(5)

        /**
         * Blobs are appended in call order, so an entry's slot is its position across both blobs
         * combined.
         */
        private fun decodeStringTable(): Array<String> {
            val strings = ArrayList<String>()
            decodeBlob("", 9, 15, strings)
            decodeBlob("", 6, 33, strings)
            return strings.toTypedArray()
        }

        // splits a blob into length-prefixed segments and unmasks each of them
        private fun decodeBlob(blob: String, firstLength: Int, seed: Int, into: MutableList<String>) {
            // An empty blob adds no entries.
            if (blob.isEmpty()) return
            var position = 0
            var length = firstLength
            while (true) {
                val chars = blob.substring(position, position + length).toCharArray()
                // The position restarts at zero for each segment, so the per-character key depends
                // only on the offset within that segment.
                var index = 0
                do {
                    chars[index] = (chars[index].code xor (seed xor segmentKey(index))).toChar()
                    index++
                } while (index < chars.size)
                into.add(String(chars).intern())
                position += length
                // Stops once the segments have consumed the whole blob; a length character is read
                // only while characters remain after a segment.
                if (position >= blob.length) return
                length = blob[position].code
                position++
            }
        }

        /**
         * The key repeats every seven positions, so offsets 1 and 8 of a segment get the same
         * value.
         */
        private fun segmentKey(index: Int): Int = when (index % 7) {
            0 -> 103
            1 -> 125
            2 -> 66
            3 -> 2
            4 -> 126
            5 -> 39
            else -> 9
        }

        // decodes one entry of the string table and caches the result
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // The slot is the low 16 bits of id xor seed xor a fixed mask. A slot outside the
            // table yields an empty string instead of throwing.
            val slot = (id xor seed xor 0xffffb146.toInt()) and 0xffff
            if (slot !in encryptedStrings.indices) return ""
            // A cached entry is returned as is, without being decoded again.
            decryptedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot].toCharArray()
            // The low byte of the entry's first character picks a shift through tableKey, which is
            // subtracted from both running keys modulo 256.
            val shift = tableKey(chars[0].code and 0xff)
            val mixed = key xor seed
            // The even-position key starts from the low byte of key xor seed, and the odd-position
            // key from its second byte.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            // Each character is xored with the key for its parity. That key is then rotated right
            // by 3 within 8 bits and xored with the decoded character, so decoding must run in
            // order. For example, a key of 0x81 rotates to 0x30 before that xor.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The result is interned and stored in its slot so later calls for the same slot
            // return the cached string.
            val result = String(chars).intern()
            decryptedStrings[slot] = result
            return result
        }

        /**
         * Maps a byte value to a shift. Inputs 0 to 254 are listed, and any other value, including
         * 255, falls through to the else branch; callers mask the input to 0–255.
         */
        private fun tableKey(value: Int): Int = when (value) {
            0 -> 162
            1 -> 94
            2 -> 66
            3 -> 220
            4 -> 49
            5 -> 254
            6 -> 85
            7 -> 164
            8 -> 22
            9 -> 38
            10 -> 24
            11 -> 165
            12 -> 189
            13 -> 207
            14 -> 197
            15 -> 30
            16 -> 41
            17 -> 196
            18 -> 129
            19 -> 209
            20 -> 36
            21 -> 239
            22 -> 29
            23 -> 121
            24 -> 83
            25 -> 90
            26 -> 173
            27 -> 113
            28 -> 141
            29 -> 6
            30 -> 115
            31 -> 126
            32 -> 178
            33 -> 218
            34 -> 67
            35 -> 78
            36 -> 50
            37 -> 214
            38 -> 37
            39 -> 168
            40 -> 138
            41 -> 87
            42 -> 130
            43 -> 81
            44 -> 72
            45 -> 74
            46 -> 200
            47 -> 32
            48 -> 124
            49 -> 111
            50 -> 84
            51 -> 230
            52 -> 134
            53 -> 102
            54 -> 127
            55 -> 195
            56 -> 148
            57 -> 154
            58 -> 106
            59 -> 152
            60 -> 221
            61 -> 179
            62 -> 64
            63 -> 236
            64 -> 247
            65 -> 246
            66 -> 88
            67 -> 145
            68 -> 142
            69 -> 204
            70 -> 3
            71 -> 203
            72 -> 52
            73 -> 169
            74 -> 75
            75 -> 255
            76 -> 114
            77 -> 153
            78 -> 199
            79 -> 187
            80 -> 97
            81 -> 186
            82 -> 208
            83 -> 43
            84 -> 109
            85 -> 118
            86 -> 27
            87 -> 77
            88 -> 119
            89 -> 23
            90 -> 60
            91 -> 172
            92 -> 10
            93 -> 13
            94 -> 14
            95 -> 19
            96 -> 229
            97 -> 21
            98 -> 122
            99 -> 71
            100 -> 11
            101 -> 216
            102 -> 62
            103 -> 181
            104 -> 107
            105 -> 248
            106 -> 51
            107 -> 237
            108 -> 104
            109 -> 101
            110 -> 226
            111 -> 108
            112 -> 59
            113 -> 45
            114 -> 68
            115 -> 112
            116 -> 140
            117 -> 46
            118 -> 238
            119 -> 103
            120 -> 54
            121 -> 188
            122 -> 156
            123 -> 202
            124 -> 63
            125 -> 242
            126 -> 157
            127 -> 176
            128 -> 99
            129 -> 185
            130 -> 210
            131 -> 15
            132 -> 16
            133 -> 225
            134 -> 171
            135 -> 69
            136 -> 70
            137 -> 150
            138 -> 170
            139 -> 149
            140 -> 219
            141 -> 132
            142 -> 80
            143 -> 228
            144 -> 240
            145 -> 55
            146 -> 213
            147 -> 147
            148 -> 232
            149 -> 18
            150 -> 235
            151 -> 249
            152 -> 251
            153 -> 100
            154 -> 33
            155 -> 65
            156 -> 35
            157 -> 25
            158 -> 39
            159 -> 116
            160 -> 167
            161 -> 1
            162 -> 2
            163 -> 206
            164 -> 86
            165 -> 17
            166 -> 184
            167 -> 253
            168 -> 91
            169 -> 155
            170 -> 110
            171 -> 82
            172 -> 47
            173 -> 120
            174 -> 34
            175 -> 222
            176 -> 223
            177 -> 98
            178 -> 243
            179 -> 136
            180 -> 192
            181 -> 163
            182 -> 53
            183 -> 175
            184 -> 250
            185 -> 174
            186 -> 20
            187 -> 143
            188 -> 217
            189 -> 42
            190 -> 7
            191 -> 252
            192 -> 166
            193 -> 191
            194 -> 190
            195 -> 231
            196 -> 233
            197 -> 215
            198 -> 117
            199 -> 131
            200 -> 0
            201 -> 241
            202 -> 133
            203 -> 182
            204 -> 105
            205 -> 180
            206 -> 56
            207 -> 183
            208 -> 8
            209 -> 211
            210 -> 123
            211 -> 135
            212 -> 5
            213 -> 205
            214 -> 9
            215 -> 92
            216 -> 160
            217 -> 194
            218 -> 137
            219 -> 95
            220 -> 244
            221 -> 234
            222 -> 58
            223 -> 79
            224 -> 144
            225 -> 12
            226 -> 159
            227 -> 161
            228 -> 139
            229 -> 40
            230 -> 151
            231 -> 125
            232 -> 128
            233 -> 158
            234 -> 96
            235 -> 212
            236 -> 224
            237 -> 227
            238 -> 76
            239 -> 44
            240 -> 93
            241 -> 89
            242 -> 198
            243 -> 245
            244 -> 193
            245 -> 177
            246 -> 73
            247 -> 61
            248 -> 28
            249 -> 57
            250 -> 26
            251 -> 4
            252 -> 48
            253 -> 31
            254 -> 146
            else -> 201
        }
    }
}
