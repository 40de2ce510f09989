/*
 * Decides whether the current client may edit a document on the backend, returning a success
 * result or a failure carrying a message. isWritable passes local-client edits and documents not
 * restricted to the write thread, then maps the client to a project through ProjectRegistry. It
 * asks that project's PermissionManager first for general file write access and then for write
 * access to the specific file. Failure and log texts come from a string table that the companion
 * builds once at class load and decodes lazily, one cached entry at a time, with getUserName and
 * getFileInfo supplying the variable parts.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard.Result
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.clientId
import com.jetbrains.rdserver.access.ProjectRegistry
import com.jetbrains.rdserver.permissions.PermissionManager

/**
 * Hooks into the platform's document write checks as a DocumentWriteAccessGuard; all instances
 * share the companion's tables.
 */
class BackendDocumentWriteAccessGuard : DocumentWriteAccessGuard() {

    companion object {
        /**
         * Holds the 19 packed entries filled by the init block and is only read after class
         * initialisation.
         */
        private val encodedStrings: Array<String?>
        /**
         * Same size as encodedStrings; a slot stays null until decodeString first decodes it, then
         * keeps the interned result.
         */
        private val decodedStrings: Array<String?>

        // Builds the encoded string table from its two packed parts.
        init {
            val strings = arrayOfNulls<String>(19)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 8
            var chunkKey = 9
            var index = -1
            var secondPart = false
            // Each pass reads a chunk of chunkLength characters starting one past index, and the
            // character right after a chunk gives the next chunk's length, so the data is a chain
            // of length-prefixed pieces; when the first part runs out the loop switches once to
            // the second part with its own starting length and key.
            while (true) {
                index++
                if (index + chunkLength > dataLength) break
                val chars = data.substring(index, index + chunkLength).toCharArray()
                for (j in chars.indices) {
                    val mask = when (j % 7) {
                        0 -> 64
                        1 -> 74
                        2 -> 47
                        3 -> 98
                        4 -> 110
                        5 -> 104
                        else -> 112
                    }
                    // Each character is XORed with chunkKey XOR a mask chosen by position modulo
                    // 7, so position 7 reuses position 0's mask; with chunkKey 9, position 0 uses
                    // 9 xor 64 = 73.
                    chars[j] = (chars[j].code xor (chunkKey xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                // The second part is the last one, so finishing it ends the loop.
                if (secondPart) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 32
                chunkKey = 62
                index = -1
                secondPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(19)
        }

        private val LOG = Logger.getInstance(BackendDocumentWriteAccessGuard::class.java)

        // Decodes an entry of the encoded string table and caches the result.
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot is derived from index and key rather than used directly, so callers pass
            // encoded indexes; masking with 0xffff keeps the result non-negative.
            val slot = (index xor key xor 0x377) and 0xffff
            // A cache hit returns at once, so repeat calls for the same slot skip the decoding
            // work.
            val cached = decodedStrings[slot]
            if (cached != null) {
                return cached
            }
            // A null entry yields an empty string instead of an exception.
            val chars = (encodedStrings[slot] ?: return "").toCharArray()
            // The first character's low byte selects an offset from a fixed 256-entry
            // substitution; that offset shapes the keys for every character, the first included.
            val offset = when (chars[0].code and 0xff) {
                0 -> 125; 1 -> 56; 2 -> 248; 3 -> 29; 4 -> 191; 5 -> 45; 6 -> 141; 7 -> 222
                8 -> 12; 9 -> 155; 10 -> 127; 11 -> 20; 12 -> 35; 13 -> 91; 14 -> 175; 15 -> 81
                16 -> 184; 17 -> 181; 18 -> 193; 19 -> 169; 20 -> 116; 21 -> 162; 22 -> 83; 23 -> 149
                24 -> 111; 25 -> 237; 26 -> 252; 27 -> 117; 28 -> 152; 29 -> 187; 30 -> 58; 31 -> 94
                32 -> 221; 33 -> 229; 34 -> 119; 35 -> 98; 36 -> 154; 37 -> 172; 38 -> 134; 39 -> 197
                40 -> 128; 41 -> 180; 42 -> 103; 43 -> 208; 44 -> 89; 45 -> 232; 46 -> 53; 47 -> 135
                48 -> 144; 49 -> 23; 50 -> 67; 51 -> 153; 52 -> 7; 53 -> 51; 54 -> 108; 55 -> 130
                56 -> 165; 57 -> 255; 58 -> 43; 59 -> 101; 60 -> 46; 61 -> 203; 62 -> 9; 63 -> 0
                64 -> 189; 65 -> 80; 66 -> 49; 67 -> 156; 68 -> 50; 69 -> 65; 70 -> 179; 71 -> 236
                72 -> 230; 73 -> 28; 74 -> 233; 75 -> 226; 76 -> 217; 77 -> 214; 78 -> 8; 79 -> 40
                80 -> 219; 81 -> 39; 82 -> 6; 83 -> 27; 84 -> 194; 85 -> 215; 86 -> 18; 87 -> 2
                88 -> 224; 89 -> 223; 90 -> 228; 91 -> 112; 92 -> 82; 93 -> 17; 94 -> 55; 95 -> 52
                96 -> 211; 97 -> 14; 98 -> 220; 99 -> 84; 100 -> 68; 101 -> 182; 102 -> 121; 103 -> 143
                104 -> 96; 105 -> 30; 106 -> 140; 107 -> 164; 108 -> 59; 109 -> 190; 110 -> 199; 111 -> 198
                112 -> 239; 113 -> 100; 114 -> 115; 115 -> 75; 116 -> 157; 117 -> 41; 118 -> 186; 119 -> 22
                120 -> 33; 121 -> 66; 122 -> 62; 123 -> 177; 124 -> 57; 125 -> 225; 126 -> 10; 127 -> 170
                128 -> 133; 129 -> 146; 130 -> 176; 131 -> 160; 132 -> 243; 133 -> 105; 134 -> 200; 135 -> 142
                136 -> 90; 137 -> 168; 138 -> 16; 139 -> 161; 140 -> 147; 141 -> 148; 142 -> 178; 143 -> 11
                144 -> 36; 145 -> 107; 146 -> 95; 147 -> 69; 148 -> 205; 149 -> 74; 150 -> 163; 151 -> 201
                152 -> 188; 153 -> 99; 154 -> 85; 155 -> 212; 156 -> 15; 157 -> 92; 158 -> 231; 159 -> 48
                160 -> 238; 161 -> 137; 162 -> 247; 163 -> 4; 164 -> 38; 165 -> 109; 166 -> 240; 167 -> 204
                168 -> 122; 169 -> 234; 170 -> 145; 171 -> 88; 172 -> 120; 173 -> 213; 174 -> 183; 175 -> 77
                176 -> 44; 177 -> 86; 178 -> 227; 179 -> 42; 180 -> 245; 181 -> 106; 182 -> 167; 183 -> 210
                184 -> 19; 185 -> 1; 186 -> 97; 187 -> 207; 188 -> 159; 189 -> 47; 190 -> 37; 191 -> 124
                192 -> 32; 193 -> 76; 194 -> 196; 195 -> 150; 196 -> 34; 197 -> 202; 198 -> 24; 199 -> 87
                200 -> 60; 201 -> 132; 202 -> 192; 203 -> 158; 204 -> 78; 205 -> 253; 206 -> 104; 207 -> 138
                208 -> 173; 209 -> 242; 210 -> 64; 211 -> 21; 212 -> 102; 213 -> 113; 214 -> 93; 215 -> 254
                216 -> 235; 217 -> 218; 218 -> 79; 219 -> 185; 220 -> 70; 221 -> 5; 222 -> 126; 223 -> 129
                224 -> 171; 225 -> 26; 226 -> 209; 227 -> 174; 228 -> 246; 229 -> 54; 230 -> 166; 231 -> 73
                232 -> 195; 233 -> 216; 234 -> 3; 235 -> 63; 236 -> 25; 237 -> 250; 238 -> 114; 239 -> 206
                240 -> 110; 241 -> 136; 242 -> 249; 243 -> 31; 244 -> 244; 245 -> 123; 246 -> 72; 247 -> 139
                248 -> 251; 249 -> 71; 250 -> 131; 251 -> 13; 252 -> 151; 253 -> 61; 254 -> 118
                else -> 241
            }
            // The low byte of seed XOR key feeds evenKey and the next byte feeds oddKey, each
            // reduced by the offset and wrapped into 0..255; for example a low byte of 10 with
            // offset 30 gives 10 - 30 + 256 = 236.
            val mixed = seed xor key
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate rolling keys, so the two interleaved halves
            // decode independently.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // After each character the key is rotated right by 3 within a byte and XORed
                    // with the decoded character, so each output depends on all earlier characters
                    // of the same parity; a key of 1 rotates to 32 before the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interning before caching makes equal decoded texts share one String instance.
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }

    /**
     * Checks run from cheapest to most specific and the first decisive one returns; only a client
     * with no registered project, no general write access, or no write access to this file gets a
     * fail result.
     */
    override fun isWritable(document: Document): Result {
        // toInt keeps only the low 32 bits of this Long at each decodeString call.
        val stringKey = 126814318192014L
        // Edits made under the local client id are never restricted.
        if (ClientId.isCurrentlyUnderLocalId) {
            return success()
        }
        // A DocumentImpl not flagged write-thread-only is allowed without any client lookup.
        if (document is DocumentImpl && !document.isWriteThreadOnly) {
            return success()
        }
        val currentClientId = ClientId.current
        val foundProject = ProjectRegistry.instance().findProject(currentClientId)
        // A remote client with no registered project cannot be checked, so the edit is refused and
        // the client id goes into both the log line and the failure message.
        if (foundProject == null) {
            LOG.info(
                decodeString(1113832860 - 22178, 1113832860 - 22660, stringKey.toInt()) + currentClientId +
                    decodeString(1113832860 - 22175, 1113832860 - 34607, stringKey.toInt())
            )
            return fail(
                decodeString(1113832860 - 22176, -1113832860 + 46596, stringKey.toInt()) + currentClientId +
                    decodeString(1113832860 - 22173, 1113832860 - 39497, stringKey.toInt())
            )
        }
        // Documents without a backing VirtualFile are allowed, because the per-file permission
        // check needs a file.
        val file = FileDocumentManager.getInstance().getFile(document)
            ?: return success()

        val permissionManager = PermissionManager.getInstance(foundProject)

        // General file write permission is checked before the per-file one; when it is missing the
        // message names the user and the file.
        if (!permissionManager.hasFileWriteAccess(currentClientId)) {
            val userName = getUserName(currentClientId, foundProject)
            val fileInfo = getFileInfo(file)
            return fail(
                decodeString(1113832860 - 22187, 1113832860 - 35622, stringKey.toInt()) + userName +
                    decodeString(1113832860 - 22188, -1113832860 + 27677, stringKey.toInt()) + fileInfo
            )
        }

        // Reached only when general access is granted; a refusal here reports the same user and
        // file details with different message text.
        val canWrite = permissionManager.isWritable(currentClientId, file)
        if (canWrite) {
            return success()
        }

        val userName = getUserName(currentClientId, foundProject)
        val fileInfo = getFileInfo(file)
        return fail(
            decodeString(1113832860 - 22186, 1113832860 - 39476, stringKey.toInt()) + userName +
                decodeString(1113832860 - 22183, 1113832860 - 47373, stringKey.toInt()) + fileInfo
        )
    }

    private fun getFileInfo(file: VirtualFile?): String {
        val stringKey = 69772462848783L
        // A null file yields a fixed text instead of class and name details.
        if (file == null) {
            return decodeString(719181090 - 56492, 719050020 + 50786, stringKey.toInt())
        }
        // Otherwise the text joins the file's runtime class simple name and the file's name
        // between decoded separators.
        return decodeString(719181090 - 56491, -719050020 - 60863, stringKey.toInt()) + file.javaClass.simpleName +
            decodeString(719181090 - 56506, 719050020 + 54199, stringKey.toInt()) + file.name
    }

    private fun getUserName(
        clientId: ClientId,
        project: Project,
    ): String {
        val stringKey = 66980668267631L
        // singleOrNull gives null when no user or more than one user has this client id, so
        // duplicates fall back exactly like unknown clients.
        val user = UserManager.getInstance(project).users.singleOrNull { it.clientId == clientId }
        val name = user?.name
        if (name != null) {
            return name
        }
        // The fallback is logged as a warning, and the client id's string form stands in as the
        // name.
        LOG.warn(decodeString(653252880 + 34297, 653252880 + 20857, stringKey.toInt()) + clientId)
        return "$clientId"
    }

}
