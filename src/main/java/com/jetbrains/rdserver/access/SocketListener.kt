/*
 * Receives events from a java.net.http WebSocket for one lobby client session and turns them into
 * application work. Open, each complete text message and close are queued with invokeLater under
 * ModalityState.any(), so they run even while a modal dialog is showing. A pong clears a counter
 * owned by the caller; close and error terminate the given lifetime, and an error also makes the
 * session retry with this listener's index. Each callback ends with the default Listener result,
 * and the companion builds a string table once and decodes entries on demand for log text.
 */
package com.jetbrains.rdserver.access

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import kotlin.jvm.internal.Ref

/**
 * The counter, lifetime and session belong to the creator: this class only resets the counter,
 * terminates the lifetime and calls serverUri and retry, and index is passed to retry unchanged.
 */
class SocketListener(
    private val session: LobbyClientSession,
    private val counter: Ref.IntRef,
    private val lifetime: LifetimeDefinition,
    private val index: Int
) : WebSocket.Listener {

    override fun onOpen(webSocket: WebSocket) {
        // OpenTask gets this listener and the socket and runs later on the application; the super
        // call requests the first message, and without it no further callbacks would arrive.
        application.invokeLater(OpenTask(this, webSocket), ModalityState.any())
        return super.onOpen(webSocket)
    }

    override fun onPing(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
        // toInt keeps only the low 32 bits of the Long, and that Int is the key passed to every
        // decodeString call in this method.
        val key = 129726249147624L
        val logger = LogProvider.logger()
        // The guard skips decoding the payload and building the text when trace logging is off.
        if (logger.isTraceEnabled) {
            // The log line is a table string followed by the payload read as UTF-8, or a second
            // table string when the ping carries no payload.
            logger.trace(decodeString(1056948480 + 10236, -1056948480 - -6040, key.toInt()) + (message?.let { Charsets.UTF_8.decode(it) }
                ?: decodeString(1056948480 + 10239, 1056948480 - 12244, key.toInt())))
        }

        // The default result requests the next message, so pings never stop delivery.
        return super.onPing(webSocket, message)
    }

    override fun onPong(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
        val key = 103975722648752L
        // Every pong resets the shared counter
        counter.element = 0

        val logger = LogProvider.logger()
        if (logger.isTraceEnabled) {
            // Same pattern as onPing, with its own key and table entries.
            logger.trace(decodeString(-1140571140 - 21338, 1140571140 + 18663, key.toInt()) + (message?.let { Charsets.UTF_8.decode(it) }
                ?: decodeString(-1140571140 - 21335, -1140571140 - 33158, key.toInt())))
        }

        return super.onPong(webSocket, message)
    }

    // a message that comes in parts is kept here until its last part
    private val partialText = StringBuilder()

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        val key = 29505721083283L
        // A non-final part is only buffered and nothing is dispatched; the super call still
        // requests the next part.
        if (!last) {
            partialText.append(data)
            return super.onText(webSocket, data, last)
        }
        require(last) { decodeString(-704239110 - -10120, -704239110 - -4758, key.toInt()) }

        // Example: parts "ab" with last false, then "cd" with last true, give "abcd". setLength(0)
        // empties the builder so the next message starts clean, while the String handed on is a
        // separate snapshot.
        val textData = partialText.append(data).toString().also { partialText.setLength(0) }

        // TextTask only ever sees whole messages, never single parts.
        application.invokeLater(TextTask(this, textData), ModalityState.any())
        return super.onText(webSocket, data, last)
    }

    override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        val key = 60683667232595L
        // The server URI is placed between two table strings to build the log message.
        val uri = session.serverUri
        val message = decodeString(74316690 - 22598, 74316690 - 25919, key.toInt()) + uri +
            decodeString(74316690 - 22595, 74316690 - 22140, key.toInt())

        // Binary frames are not expected: reported as an error in EAP, internal and test runs, else as a warning
        if (application.isEAP() || application.isInternal() || application.isUnitTestMode()) {
            LogProvider.logger().error(message)
        } else {
            LogProvider.logger().warn(message)
        }

        // The frame's bytes are never read; the default result just requests the next message.
        return super.onBinary(webSocket, data, last)
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        // The lifetime ends right here on the callback thread, before CloseTask runs, so anything
        // bound to it stops before the close is handled.
        lifetime.terminate()
        // CloseTask receives the status code and reason unchanged.
        application.invokeLater(CloseTask(this, statusCode, reason), ModalityState.any())
        return super.onClose(webSocket, statusCode, reason)
    }

    override fun onError(webSocket: WebSocket, ex: Throwable?) {
        val key = 68401656273742L
        lifetime.terminate()
        val logger = LogProvider.logger()
        val uri = session.serverUri
        // Passing the exception as the second argument logs its stack trace with the URI message.
        logger.warn(decodeString(7077780 + 61376, 7077780 + 50147, key.toInt()) + uri, ex)
        // Retry is requested only after the lifetime has been terminated and the failure logged.
        session.retry(index)
        super.onError(webSocket, ex)
    }

    companion object {
        // Strings are kept encoded and decoded lazily on first use
        private val encodedStrings: Array<String?>
        /**
         * Same 13 slots as encodedStrings; a filled slot holds the decoded form so each entry is
         * decoded at most once.
         */
        private val decodedStrings: Array<String?>

        /**
         * The loop walks two blobs in turn; each chunk is preceded by a char whose code is the
         * next chunk's length, and each decoded chunk fills the next table slot.
         */
        init {
            val table = arrayOfNulls<String>(13)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var chunkLength = '\t'.code
            var position = -1
            var blobKey = 22
            var secondBlob = false
            while (true) {
                // Position starts at -1, so the first pass reads from 0; afterwards the increment
                // steps over the length char. Example: length 9 reads 0..8, position becomes 9
                // (the length char), then 10.
                position++
                if (blob.isEmpty()) break
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                var charIndex = 0
                do {
                    // Each char is XORed with the blob key combined with a mask chosen by
                    // charIndex modulo 7; for charIndex 9 the mask is chunkMask(2), which is 55.
                    chars[charIndex] = (chars[charIndex].code xor (blobKey xor chunkMask(charIndex % 7))).toChar()
                    charIndex++
                } while (charIndex < chars.size)
                table[count++] = String(chars).intern()
                position += chunkLength
                // While chars remain, the char at position gives the next chunk's length.
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                // After the first blob ends, the second one is read with its own key and a
                // starting chunk length of 6; the second end stops the loop.
                blob = ""
                blobLength = "".length
                chunkLength = 6
                position = -1
                blobKey = 74
                secondBlob = true
            }
            encodedStrings = table
            decodedStrings = arrayOfNulls(13)
        }

        /**
         * Masks repeat every 7 characters because callers pass charIndex % 7.
         */
        private fun chunkMask(position: Int): Int = when (position) {
            0 -> 18
            1 -> 11
            2 -> 55
            3 -> 21
            4 -> 84
            5 -> 68
            else -> 92
        }

        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits count. Example: id 0x7417 with key 0 gives 0x7417 xor 0x7416 =
            // 1.
            val index = (id xor key xor 0x7416) and 0xffff
            // An index past the 13 slots, or an unfilled slot, gives an empty string and is not
            // cached.
            if (encodedStrings.getOrNull(index) == null) return ""
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            // The offset depends on the low byte of the first stored char: for char code 0x0105
            // the byte is 5, so the offset is 91.
            val offset = offsetFor(chars[0].code and 0xff)
            val mixed = seed xor key
            // Example: mixed 0x1234 with offset 50 gives evenKey 0x34 - 50 = 2 and oddKey 0x12 -
            // 50 = -32, wrapped to 224.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate keys, and each key then changes based on the
            // char just decoded.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits and XORed with the decoded char.
                    // Example: key 2 rotates to 64, so a decoded 'A' (65) gives the next key 1.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Later calls with the same index return this value from the cache.
            decodedStrings[index] = decoded
            return decoded
        }

        /**
         * Callers mask the input to 0..255, so 255 is the only value that reaches the else branch.
         */
        private fun offsetFor(value: Int): Int = when (value) {
            0 -> 50
            1 -> 146
            2 -> 132
            3 -> 10
            4 -> 54
            5 -> 91
            6 -> 99
            7 -> 114
            8 -> 100
            9 -> 6
            10 -> 127
            11 -> 148
            12 -> 199
            13 -> 209
            14 -> 189
            15 -> 11
            16 -> 14
            17 -> 33
            18 -> 231
            19 -> 173
            20 -> 176
            21 -> 118
            22 -> 183
            23 -> 103
            24 -> 102
            25 -> 31
            26 -> 87
            27 -> 168
            28 -> 67
            29 -> 23
            30 -> 64
            31 -> 147
            32 -> 120
            33 -> 180
            34 -> 236
            35 -> 70
            36 -> 201
            37 -> 153
            38 -> 219
            39 -> 122
            40 -> 129
            41 -> 228
            42 -> 243
            43 -> 135
            44 -> 242
            45 -> 214
            46 -> 80
            47 -> 45
            48 -> 213
            49 -> 170
            50 -> 0
            51 -> 149
            52 -> 3
            53 -> 124
            54 -> 143
            55 -> 68
            56 -> 238
            57 -> 247
            58 -> 161
            59 -> 117
            60 -> 250
            61 -> 249
            62 -> 58
            63 -> 60
            64 -> 28
            65 -> 234
            66 -> 221
            67 -> 40
            68 -> 86
            69 -> 255
            70 -> 48
            71 -> 24
            72 -> 69
            73 -> 162
            74 -> 44
            75 -> 56
            76 -> 253
            77 -> 245
            78 -> 133
            79 -> 184
            80 -> 96
            81 -> 240
            82 -> 206
            83 -> 193
            84 -> 134
            85 -> 200
            86 -> 223
            87 -> 216
            88 -> 49
            89 -> 178
            90 -> 172
            91 -> 116
            92 -> 163
            93 -> 20
            94 -> 82
            95 -> 182
            96 -> 140
            97 -> 108
            98 -> 150
            99 -> 185
            100 -> 158
            101 -> 164
            102 -> 159
            103 -> 160
            104 -> 142
            105 -> 235
            106 -> 190
            107 -> 97
            108 -> 139
            109 -> 195
            110 -> 155
            111 -> 85
            112 -> 1
            113 -> 101
            114 -> 254
            115 -> 88
            116 -> 113
            117 -> 215
            118 -> 241
            119 -> 55
            120 -> 94
            121 -> 130
            122 -> 109
            123 -> 7
            124 -> 152
            125 -> 8
            126 -> 232
            127 -> 196
            128 -> 5
            129 -> 244
            130 -> 63
            131 -> 188
            132 -> 53
            133 -> 51
            134 -> 72
            135 -> 46
            136 -> 71
            137 -> 52
            138 -> 79
            139 -> 30
            140 -> 57
            141 -> 197
            142 -> 154
            143 -> 229
            144 -> 252
            145 -> 61
            146 -> 217
            147 -> 41
            148 -> 104
            149 -> 110
            150 -> 151
            151 -> 66
            152 -> 227
            153 -> 225
            154 -> 126
            155 -> 239
            156 -> 131
            157 -> 15
            158 -> 233
            159 -> 26
            160 -> 74
            161 -> 73
            162 -> 25
            163 -> 98
            164 -> 62
            165 -> 204
            166 -> 35
            167 -> 175
            168 -> 107
            169 -> 59
            170 -> 75
            171 -> 174
            172 -> 125
            173 -> 81
            174 -> 65
            175 -> 111
            176 -> 181
            177 -> 157
            178 -> 198
            179 -> 17
            180 -> 218
            181 -> 226
            182 -> 38
            183 -> 145
            184 -> 177
            185 -> 47
            186 -> 16
            187 -> 246
            188 -> 92
            189 -> 237
            190 -> 192
            191 -> 248
            192 -> 166
            193 -> 144
            194 -> 83
            195 -> 171
            196 -> 90
            197 -> 119
            198 -> 222
            199 -> 138
            200 -> 36
            201 -> 123
            202 -> 251
            203 -> 128
            204 -> 34
            205 -> 93
            206 -> 208
            207 -> 27
            208 -> 2
            209 -> 13
            210 -> 169
            211 -> 29
            212 -> 165
            213 -> 42
            214 -> 105
            215 -> 39
            216 -> 43
            217 -> 95
            218 -> 9
            219 -> 186
            220 -> 106
            221 -> 136
            222 -> 191
            223 -> 89
            224 -> 137
            225 -> 210
            226 -> 37
            227 -> 18
            228 -> 22
            229 -> 202
            230 -> 203
            231 -> 179
            232 -> 115
            233 -> 207
            234 -> 19
            235 -> 205
            236 -> 21
            237 -> 211
            238 -> 194
            239 -> 187
            240 -> 220
            241 -> 167
            242 -> 224
            243 -> 141
            244 -> 156
            245 -> 112
            246 -> 4
            247 -> 121
            248 -> 78
            249 -> 230
            250 -> 77
            251 -> 76
            252 -> 32
            253 -> 84
            254 -> 12
            else -> 212
        }
    }
}
