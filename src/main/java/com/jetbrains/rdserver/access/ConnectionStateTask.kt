/*
 * Reacts to one connection-state change of a client session. A closed, faulted or declined
 * connection ends the session's lifetime, and a connected one registers the client and starts its
 * session. The run method reads everything from the ClientSession it was built with and logs
 * through AccessHelper.logger with the session's logPrefix. It checks isAlive first, so each path
 * terminates lifetimeDefinition at most once. Log and exception texts come from decryptString,
 * which looks up a slot in a companion-level table filled by the init block and caches each
 * decoded entry; the init block runs when the companion is first used, so the table is ready
 * before any lookup.
 */
package com.jetbrains.rdserver.access

import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlin.jvm.internal.Intrinsics
import java.net.URI

/**
 * Carries a session and the one state to apply to it, so each instance handles exactly one
 * transition when run.
 */
internal class ConnectionStateTask(
  private val clientSession: ClientSession,
  private val connectionState: ConnectionState
) : Runnable {
  override fun run() {
    // Passed as the salt to every decryptString call after toInt keeps its low 32 bits, so each
    // call site's index and seed must match this salt.
    val stringKey = 135204107630750L
    // NOT_CONNECTED needs no action; only the other four states touch the session.
    when (connectionState) {
      is ConnectionState.NOT_CONNECTED -> { }

      is ConnectionState.CLOSED -> {
        // The isAlive check makes terminate and its log line run once, yet onClosed below is
        // called even when the lifetime had already ended.
        if (clientSession.lifetimeDefinition.lifetime.isAlive) {
          AccessHelper.logger.info(clientSession.logPrefix + decryptString(-1462872270 - -25082, -1462872270 - -11154, stringKey.toInt()))
          clientSession.lifetimeDefinition.terminate()
        }
        clientSession.accessHelper.onClosed()
      }

      is ConnectionState.FAULTED -> {
        // FAULTED and DECLINED return early on a dead lifetime, so a late state after CLOSED
        // neither logs nor terminates again.
        if (!clientSession.lifetimeDefinition.lifetime.isAlive) return
        AccessHelper.logger.info(clientSession.logPrefix + decryptString(-1462872270 - -25083, -1462872270 - -34663, stringKey.toInt()))
        clientSession.lifetimeDefinition.terminate()
      }

      is ConnectionState.DECLINED -> {
        if (!clientSession.lifetimeDefinition.lifetime.isAlive) return
        AccessHelper.logger.info(clientSession.logPrefix + decryptString(-1462872270 - -25084, 1462872270 - 15624, stringKey.toInt()))
        clientSession.lifetimeDefinition.terminate()
      }

      is ConnectionState.CONNECTED -> {
        // A CONNECTED event that arrives after the lifetime ended is only logged; no client is
        // registered and no session starts.
        if (clientSession.lifetimeDefinition.lifetime.isNotAlive) {
          AccessHelper.logger.info(clientSession.logPrefix + decryptString(-1462872270 - -25085, 1462872270 - 39589, stringKey.toInt()))
          return
        }

        // clientRef.element must be set before CONNECTED arrives; a null value throws
        // UninitializedPropertyAccessException with a decoded message instead of reaching the !!
        // below.
        var client = clientSession.clientRef.element
        if (client == null) {
          Intrinsics.throwUninitializedPropertyAccessException(decryptString(-1462872270 - -25078, 1462872270 - 28280, stringKey.toInt()))
        }
        val clientId = client!!.clientId
        // The reference is read again before each use, so every field comes from whatever element
        // holds at that moment.
        client = clientSession.clientRef.element
        if (client == null) {
          Intrinsics.throwUninitializedPropertyAccessException(decryptString(-1462872270 - -25079, 1462872270 - 22974, stringKey.toInt()))
        }
        val serialNumber: String? = client!!.serialNumber

        // Binds the transport to this client before the lifetime is registered and the session
        // started.
        clientSession.transport.setClientId(clientId)
        // Stores the session's lifetimeDefinition, wrapped in ClientLifetime, in the helper's map
        // keyed by clientId.
        clientSession.accessHelper.clientLifetimes()[clientId] = ClientLifetime(clientSession.lifetimeDefinition)

        // No link is built without a serial number. Otherwise the serial is appended directly to
        // the lobbyUrl text, so a lobbyUrl of "base/" and serial "42" gives "base/42", and any
        // separator must already end lobbyUrl. URI throws URISyntaxException if the joined text is
        // not a valid URI.
        val downloadUrl: URI? =
          if (serialNumber.isNullOrEmpty()) null
          else URI(CodeWithMeSystemSettings.lobbyUrl.value.toString().trimEnd(*charArrayOf()) + "" + serialNumber)

        client = clientSession.clientRef.element
        if (client == null) {
          Intrinsics.throwUninitializedPropertyAccessException(decryptString(-1462872270 - -25079, 1462872270 - 22974, stringKey.toInt()))
        }
        // Hands every session part to startSession; downloadUrl may be null here.
        clientSession.accessHelper.startSession(clientSession.lifetimeDefinition, clientSession.transport, client!!, downloadUrl, clientSession.wireSettings, clientSession.serverHost, clientSession.token)
      }
    }
  }

  companion object {
    /**
     * Raw table entries indexed by slot; a slot never filled stays null and makes decryptString
     * return an empty string.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries, the same size as encryptedStrings, filled one slot at a time on
     * demand.
     */
    private val decryptedStrings: Array<String?>

    // Decodes the two length-prefixed segments of the encrypted string table
    init {
      val strings = arrayOfNulls<String>(7)
      var count = 0
      var data = ""
      // The code of a length character gives each chunk's size. The first size is fixed by this
      // initial value, and the second segment starts with 5.
      var chunkLength = '6'.code
      var position = -1
      var shift = 21
      var lastSegment = false
      while (true) {
        position++
        if (data.isEmpty()) break
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with shift XOR a mask that repeats every seven characters, and
          // shift differs between the two segments (21, then 50).
          val mask = when (index % 7) {
            0 -> 26
            1 -> 53
            2 -> 117
            3 -> 80
            4 -> 17
            5 -> 121
            else -> 63
          }
          chars[index] = (chars[index].code xor (shift xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Interned so equal entries share one String instance.
        strings[count++] = String(chars).intern()
        position += chunkLength
        // If characters remain, the one at position gives the next chunk's length, and the
        // increment at the top of the loop steps past it.
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        // At the end of the first segment the state is reset for the second one; after the second
        // the loop stops.
        if (lastSegment) break
        data = ""
        chunkLength = 5
        position = -1
        shift = 50
        lastSegment = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(7)
    }

    // Decrypts one entry of the string table on first use and caches it
    private fun decryptString(index: Int, keySeed: Int, salt: Int): String {
      // Maps the call's index to a slot by XOR with the salt and a constant, kept to 16 bits; the
      // same index with a different salt lands on another slot.
      val slot = (index xor salt xor 0x1b2) and 0xffff
      // Out-of-range or unfilled slots yield an empty string rather than an exception.
      if (encryptedStrings.getOrNull(slot) == null) return ""
      // Decodes each slot only once; later calls return the cached string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first character selects a byte from a fixed 256-entry lookup; 255
        // falls to the else branch.
        val tableKey = when (chars[0].code and 0xff) {
          0 -> 37
          1 -> 144
          2 -> 6
          3 -> 99
          4 -> 200
          5 -> 139
          6 -> 70
          7 -> 180
          8 -> 249
          9 -> 124
          10 -> 148
          11 -> 254
          12 -> 107
          13 -> 142
          14 -> 203
          15 -> 117
          16 -> 236
          17 -> 181
          18 -> 83
          19 -> 33
          20 -> 11
          21 -> 52
          22 -> 90
          23 -> 94
          24 -> 174
          25 -> 141
          26 -> 96
          27 -> 182
          28 -> 87
          29 -> 21
          30 -> 201
          31 -> 91
          32 -> 189
          33 -> 86
          34 -> 49
          35 -> 231
          36 -> 41
          37 -> 47
          38 -> 237
          39 -> 245
          40 -> 2
          41 -> 38
          42 -> 77
          43 -> 196
          44 -> 199
          45 -> 235
          46 -> 183
          47 -> 67
          48 -> 78
          49 -> 157
          50 -> 241
          51 -> 129
          52 -> 34
          53 -> 185
          54 -> 172
          55 -> 109
          56 -> 248
          57 -> 140
          58 -> 162
          59 -> 134
          60 -> 89
          61 -> 143
          62 -> 186
          63 -> 100
          64 -> 192
          65 -> 238
          66 -> 126
          67 -> 108
          68 -> 1
          69 -> 88
          70 -> 217
          71 -> 152
          72 -> 166
          73 -> 25
          74 -> 234
          75 -> 7
          76 -> 191
          77 -> 64
          78 -> 246
          79 -> 171
          80 -> 22
          81 -> 45
          82 -> 153
          83 -> 95
          84 -> 118
          85 -> 197
          86 -> 18
          87 -> 149
          88 -> 65
          89 -> 161
          90 -> 58
          91 -> 179
          92 -> 229
          93 -> 85
          94 -> 176
          95 -> 164
          96 -> 220
          97 -> 10
          98 -> 16
          99 -> 5
          100 -> 240
          101 -> 211
          102 -> 9
          103 -> 23
          104 -> 158
          105 -> 43
          106 -> 232
          107 -> 71
          108 -> 92
          109 -> 50
          110 -> 243
          111 -> 145
          112 -> 221
          113 -> 29
          114 -> 116
          115 -> 138
          116 -> 155
          117 -> 73
          118 -> 68
          119 -> 218
          120 -> 219
          121 -> 54
          122 -> 28
          123 -> 36
          124 -> 24
          125 -> 222
          126 -> 56
          127 -> 137
          128 -> 187
          129 -> 225
          130 -> 198
          131 -> 81
          132 -> 253
          133 -> 132
          134 -> 239
          135 -> 61
          136 -> 40
          137 -> 35
          138 -> 170
          139 -> 15
          140 -> 159
          141 -> 210
          142 -> 250
          143 -> 120
          144 -> 12
          145 -> 205
          146 -> 226
          147 -> 19
          148 -> 97
          149 -> 216
          150 -> 156
          151 -> 214
          152 -> 82
          153 -> 80
          154 -> 151
          155 -> 42
          156 -> 207
          157 -> 122
          158 -> 13
          159 -> 194
          160 -> 255
          161 -> 147
          162 -> 168
          163 -> 63
          164 -> 105
          165 -> 84
          166 -> 163
          167 -> 75
          168 -> 195
          169 -> 209
          170 -> 39
          171 -> 27
          172 -> 204
          173 -> 60
          174 -> 224
          175 -> 111
          176 -> 208
          177 -> 101
          178 -> 66
          179 -> 169
          180 -> 72
          181 -> 93
          182 -> 173
          183 -> 150
          184 -> 177
          185 -> 193
          186 -> 115
          187 -> 233
          188 -> 244
          189 -> 128
          190 -> 57
          191 -> 112
          192 -> 114
          193 -> 135
          194 -> 74
          195 -> 20
          196 -> 79
          197 -> 53
          198 -> 202
          199 -> 133
          200 -> 62
          201 -> 247
          202 -> 154
          203 -> 51
          204 -> 26
          205 -> 215
          206 -> 131
          207 -> 130
          208 -> 251
          209 -> 227
          210 -> 127
          211 -> 165
          212 -> 121
          213 -> 48
          214 -> 98
          215 -> 213
          216 -> 0
          217 -> 32
          218 -> 44
          219 -> 184
          220 -> 104
          221 -> 123
          222 -> 206
          223 -> 190
          224 -> 31
          225 -> 125
          226 -> 106
          227 -> 228
          228 -> 167
          229 -> 223
          230 -> 69
          231 -> 103
          232 -> 110
          233 -> 102
          234 -> 30
          235 -> 46
          236 -> 146
          237 -> 252
          238 -> 119
          239 -> 76
          240 -> 8
          241 -> 14
          242 -> 113
          243 -> 17
          244 -> 55
          245 -> 242
          246 -> 212
          247 -> 178
          248 -> 160
          249 -> 59
          250 -> 175
          251 -> 188
          252 -> 4
          253 -> 230
          254 -> 136
          else -> 3
        }
        // keySeed and salt combine into two starting keys. The low byte drives even positions and
        // the next byte drives odd positions, each reduced by tableKey modulo 256.
        val mixed = keySeed xor salt
        // For example, a low byte of 16 with tableKey 37 gives 16 - 37 = -21, which the wrap below
        // turns into 235.
        var evenKey = (mixed and 0xff) - tableKey
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
        if (oddKey < 0) {
          oddKey += 256
        }
        // The first character is decoded too, even though it also chose tableKey.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The next even key is the current key rotated right by three bits within a byte,
            // XORed with the character just decoded; from 235 the rotation gives 125 before the
            // XOR. Each key chain therefore depends on every earlier character of its parity, so
            // an entry must be decoded whole and in order.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Stored so repeated log calls reuse the same decoded text.
        decryptedStrings[slot] = String(chars).intern()
      }
      // Non-null here because the branch above or an earlier call filled the slot.
      return decryptedStrings[slot]!!
    }
  }
}
