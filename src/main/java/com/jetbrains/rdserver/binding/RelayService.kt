/*
 * Runs a project-level relay: it allocates an address on a TURN server, serves QUIC connections
 * arriving through that relay, and tracks each such server as a session keyed by its relay URI.
 * startServer returns the URI already held if there is one; otherwise, as a background task, it
 * builds a TurnClient from TurnServerSettings, allocates the relay, starts a QuicServer whose
 * accepted connections go to AccessHelper, records the session and connects a LobbyClientSession.
 * Every piece hangs off one nested lifetime per session, so terminating it stops the server and
 * removes the map entry. terminateAllSessions reports statistics, ends every session and fires
 * stopSignal. The companion builds a string table once at class load, and decodeString resolves
 * entries from it on demand.
 */
package com.jetbrains.rdserver.binding

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.jetbrains.codeWithMe.connection.ServerAddress
import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificateProvider
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.statistics.TelephonyStatisticsCollector
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.firstOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.access.AccessHelper
import com.jetbrains.rdserver.access.LobbyClientSession
import com.jetbrains.rdserver.telephony.BackendTelephonyManager
import kotlinx.coroutines.future.asCompletableFuture
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap

/**
 * Project-level service; its only mutable state is the sessions map, shared by the start, lookup
 * and terminate methods below.
 */
@Service
internal class RelayService(val project: Project) {
  /**
   * Shared across all instances: the string table, its decoded cache and the logger.
   */
  companion object {
    /**
     * Filled once by the init block with 17 slots; decodeString reads it, and an empty slot yields
     * "".
     */
    private val encryptedStrings: Array<String?>
    /**
     * Same size as the encrypted table; each slot is filled the first time decodeString resolves
     * it, then reused.
     */
    private val decodedStrings: Array<String?>

    @JvmField
    val relayId: String
    @JvmField
    val relayName: String
    @JvmField
    val relayKind: String
    @JvmField
    val relayMode: String
    @JvmField
    val relayScope: String
    @JvmField
    val relayTag: String

    /**
     * Must finish filling encryptedStrings before the decodeString calls at the end of this block,
     * since those calls read the table.
     */
    init {
      // Unpacks the encrypted string table: length-prefixed chunks, XOR-masked per character
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      // Length of the chunk about to be read; after each chunk, the character that follows it
      // gives the next length.
      var chunkLength = 4
      var position = -1
      var chunkKey = 108
      var lastPass = false
      while (true) {
        position++
        if (packed.isEmpty()) break
        // Copies the current chunk so it can be unmasked in place.
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask cycles with period 7, so characters 0 and 7 of a chunk use the same value.
          val mask = when (index % 7) {
            0 -> 51
            1 -> 116
            2 -> 120
            3 -> 53
            4 -> 42
            5 -> 117
            else -> 90
          }
          // Each character is XORed with the chunk key combined with the cyclic mask; applying the
          // same XOR again restores it.
          chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Interning makes equal decoded strings share one instance.
        strings[count++] = String(chars).intern()
        position += chunkLength
        // More input remains, so read the next chunk's length from the current position and loop.
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        // The second pass has finished, so unpacking stops here.
        if (lastPass) {
          break
        }
        // Switches to the second packed input with its own first chunk length and key, and marks
        // this as the last pass.
        packed = ""
        packedLength = packed.length
        chunkLength = 28
        position = -1
        chunkKey = 26
        lastPass = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(17)

      // Only the low 32 bits of this Long survive toInt().
      val INIT_VECTOR = 121166864411890L
      // Each field names a different slot through its first argument, so each gets its own table
      // entry.
      relayId = decodeString(1542022612, 1542012693, INIT_VECTOR.toInt())
      relayName = decodeString(1542022611, -1541998774, INIT_VECTOR.toInt())
      relayKind = decodeString(1542022610, -1542011263, INIT_VECTOR.toInt())
      relayMode = decodeString(1542022609, -1542018022, INIT_VECTOR.toInt())
      relayScope = decodeString(1542022608, 1542018426, INIT_VECTOR.toInt())
      relayTag = decodeString(1542022607, 1542021532, INIT_VECTOR.toInt())
    }

    val log = Logger.getInstance(RelayService::class.java)

    // Decrypts (and caches) an entry of the string table selected by the given keys
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // Masking with 0xffff keeps the slot in 0..65535, and getOrNull on the next line turns any
      // slot past the 17 entries into "".
      val slot = (index xor key xor 0x92d) and 0xffff
      if (encryptedStrings.getOrNull(slot) == null) return ""
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first character picks an offset from this fixed table; values above
        // 254 fall to the else branch.
        val offset = when (chars[0].code and 0xff) {
          0 -> 183
          1 -> 40
          2 -> 181
          3 -> 57
          4 -> 126
          5 -> 7
          6 -> 96
          7 -> 27
          8 -> 124
          9 -> 125
          10 -> 250
          11 -> 187
          12 -> 110
          13 -> 226
          14 -> 16
          15 -> 68
          16 -> 33
          17 -> 139
          18 -> 184
          19 -> 56
          20 -> 46
          21 -> 228
          22 -> 38
          23 -> 102
          24 -> 95
          25 -> 11
          26 -> 63
          27 -> 246
          28 -> 92
          29 -> 231
          30 -> 176
          31 -> 55
          32 -> 113
          33 -> 43
          34 -> 222
          35 -> 42
          36 -> 201
          37 -> 225
          38 -> 59
          39 -> 193
          40 -> 148
          41 -> 91
          42 -> 135
          43 -> 175
          44 -> 153
          45 -> 114
          46 -> 146
          47 -> 39
          48 -> 122
          49 -> 4
          50 -> 31
          51 -> 253
          52 -> 254
          53 -> 105
          54 -> 232
          55 -> 20
          56 -> 50
          57 -> 18
          58 -> 210
          59 -> 157
          60 -> 15
          61 -> 141
          62 -> 194
          63 -> 61
          64 -> 89
          65 -> 215
          66 -> 255
          67 -> 152
          68 -> 49
          69 -> 71
          70 -> 150
          71 -> 161
          72 -> 196
          73 -> 76
          74 -> 182
          75 -> 158
          76 -> 108
          77 -> 28
          78 -> 34
          79 -> 99
          80 -> 188
          81 -> 75
          82 -> 203
          83 -> 129
          84 -> 202
          85 -> 13
          86 -> 2
          87 -> 137
          88 -> 144
          89 -> 165
          90 -> 72
          91 -> 244
          92 -> 195
          93 -> 249
          94 -> 134
          95 -> 69
          96 -> 214
          97 -> 65
          98 -> 104
          99 -> 94
          100 -> 191
          101 -> 186
          102 -> 209
          103 -> 128
          104 -> 52
          105 -> 93
          106 -> 149
          107 -> 227
          108 -> 29
          109 -> 240
          110 -> 21
          111 -> 171
          112 -> 10
          113 -> 136
          114 -> 45
          115 -> 36
          116 -> 147
          117 -> 60
          118 -> 179
          119 -> 205
          120 -> 198
          121 -> 219
          122 -> 169
          123 -> 80
          124 -> 208
          125 -> 106
          126 -> 116
          127 -> 199
          128 -> 197
          129 -> 185
          130 -> 85
          131 -> 130
          132 -> 204
          133 -> 74
          134 -> 200
          135 -> 17
          136 -> 37
          137 -> 177
          138 -> 145
          139 -> 211
          140 -> 162
          141 -> 239
          142 -> 119
          143 -> 62
          144 -> 251
          145 -> 238
          146 -> 117
          147 -> 127
          148 -> 88
          149 -> 26
          150 -> 178
          151 -> 241
          152 -> 120
          153 -> 54
          154 -> 138
          155 -> 0
          156 -> 233
          157 -> 8
          158 -> 5
          159 -> 9
          160 -> 47
          161 -> 207
          162 -> 115
          163 -> 192
          164 -> 25
          165 -> 1
          166 -> 118
          167 -> 242
          168 -> 142
          169 -> 159
          170 -> 103
          171 -> 143
          172 -> 235
          173 -> 51
          174 -> 35
          175 -> 151
          176 -> 252
          177 -> 82
          178 -> 172
          179 -> 48
          180 -> 98
          181 -> 174
          182 -> 173
          183 -> 154
          184 -> 44
          185 -> 83
          186 -> 112
          187 -> 218
          188 -> 245
          189 -> 109
          190 -> 81
          191 -> 229
          192 -> 221
          193 -> 224
          194 -> 100
          195 -> 84
          196 -> 6
          197 -> 164
          198 -> 212
          199 -> 22
          200 -> 101
          201 -> 12
          202 -> 90
          203 -> 73
          204 -> 160
          205 -> 140
          206 -> 170
          207 -> 133
          208 -> 216
          209 -> 111
          210 -> 67
          211 -> 243
          212 -> 217
          213 -> 24
          214 -> 236
          215 -> 78
          216 -> 107
          217 -> 131
          218 -> 213
          219 -> 70
          220 -> 41
          221 -> 247
          222 -> 163
          223 -> 234
          224 -> 220
          225 -> 168
          226 -> 14
          227 -> 77
          228 -> 121
          229 -> 230
          230 -> 58
          231 -> 123
          232 -> 87
          233 -> 53
          234 -> 167
          235 -> 190
          236 -> 155
          237 -> 132
          238 -> 79
          239 -> 19
          240 -> 86
          241 -> 156
          242 -> 223
          243 -> 237
          244 -> 189
          245 -> 66
          246 -> 30
          247 -> 23
          248 -> 64
          249 -> 3
          250 -> 180
          251 -> 97
          252 -> 32
          253 -> 166
          254 -> 248
          else -> 206
        }
        // The two key bytes come from seed xor key: the low byte feeds even positions and the next
        // byte feeds odd ones.
        val mixed = seed xor key
        // The offset is subtracted and the result wrapped into 0..255; for example, a low byte of
        // 10 with offset 20 gives -10, then 246.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each character, its parity's key is rotated right by 3 within 8 bits and XORed
        // with the just-decoded character; for example, key 1 rotates to 32. Each character
        // therefore depends on every earlier one of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached so later calls with the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * Relay URI mapped to its session; entries are added by startServer and removed by the lifetime
   * termination callback it registers, so the map holds only live sessions.
   */
  private val sessions = ConcurrentHashMap<URI, EndpointDescriptor>()

  /**
   * Fired at the end of terminateAllSessions, even when no session existed.
   */
  val stopSignal: Signal<Unit> = Signal<Unit>()

  /**
   * Returns null when no session exists; firstOrNull is applied to the map, whose iteration order
   * does not follow insertion, so with several sessions the choice is not fixed.
   */
  fun getFirstUri(): URI? {
    return sessions.firstOrNull()?.key
  }

  /**
   * Null when the link is not a current session.
   */
  fun getSessionInfo(link: URI): EndpointContext? {
    return sessions.get(link)?.context
  }

  /**
   * Returns the random UUID string assigned in startServer; it is null if there is no session, or
   * if the entry is removed between the two lookups.
   */
  fun getSessionId(): String? {
    val link = getFirstUri() ?: return null
    return sessions.get(link)?.key
  }

  /**
   * Iterates over a copy, because each terminate call removes its own entry from sessions through
   * the onTermination callback.
   */
  fun terminateAllSessions() {
    for (session in sessions.values.toList()) {
      // Telephony counts as enabled only when the session has a telephony session and the
      // manager's flag is set; otherwise false.
      val isTelephonyEnabled = session.context.telephonySession?.let { BackendTelephonyManager.getInstance(project).isTelephonyEnabled.value } ?: false
      CodeWithMeLifecycleLogger.onSessionTerminated(project, session.key, isTelephonyEnabled)
      TelephonyStatisticsCollector.cwmSessionEnded(project, isTelephonyEnabled)
      // Ends the session's lifetime, which stops its nested relay server and removes the map
      // entry.
      session.lifetime.terminate()
    }
    stopSignal.fire()
  }

  /**
   * Returns the existing relay URI at once if a session exists; otherwise it completes with the
   * new relay URI when the background task finishes.
   */
  fun startServer(hostCertificateOverride: HostCertificate? = null): CompletionStage<URI> {
    val existingUri = getFirstUri()
    if (existingUri != null) {
      return CompletableFuture.completedFuture(existingUri)
    }

    // An explicit certificate wins; otherwise the provider's default is used.
    val hostCertificate = hostCertificateOverride ?: HostCertificateProvider.getDefaultCertificate()

    // The task is bound to the project lifetime. Its action creates a nested session lifetime,
    // builds the TURN client from the settings, allocates the relay, then records a session under
    // a fresh UUID with a new EndpointContext before returning the URI. (-2519).toChar().code
    // wraps the negative value into 0..65535 before the addition.
    return project.lifetime.startUnderBackgroundProgressAsync(
      CodeWithMePluginBundle.message(decodeString(473293770 + (-2519).toChar().code, 473293770 + (-10677).toChar().code, 62599621693661L.toInt())),
      false,
      project = project,
      action = {
        val turnClientLifetime = project.lifetime.createNested()
        val turnServer = TurnServerSettings.getInstance(project)
        val turnClient = createTurnClient(turnClientLifetime, turnServer.url, turnServer.username, turnServer.password)
        val relayAddress = allocateRelay(turnClientLifetime, turnClient, hostCertificate)
        URI(relayAddress.toString()).also { uri ->
          sessions[uri] = EndpointDescriptor(UUID.randomUUID().toString(), null, turnClientLifetime, EndpointContext())
          // Ties the map entry to the session lifetime, which terminateAllSessions relies on.
          turnClientLifetime.onTermination { sessions.remove(uri) }
          LobbyClientSession(URI(CodeWithMeSystemSettings.lobbyUrl.value.toString().replaceFirst("http", "ws")), turnClientLifetime).connect()
        }
      }
    ).asCompletableFuture()
  }

  /**
   * Throws IllegalStateException, with the URL appended to the message, when the URL does not
   * parse; the host is resolved through InetAddress.getByName, which can block or throw for an
   * unknown host.
   */
  private fun createTurnClient(turnClientLifetime: Lifetime, turnServerUrl: String, turnServerUsername: String, turnServerPassword: String): TurnClient {
    val stunTurnUrl = StunTurnUrl.tryParse(turnServerUrl) ?: error(decodeString(-2065269990 - -15774, -2065269990 - -29921, 37574603616657L.toInt()) + turnServerUrl + "")
    val turnServerAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    log.info(decodeString(-2065269990 - -15775, -2065269990 - -29698, 37574603616657L.toInt()) + turnServerAddress.printToString())
    return TurnClient(turnClientLifetime, turnServerAddress, turnServerUsername, turnServerPassword)
  }

  /**
   * Suspends until the TURN allocation completes, then serves QUIC on the allocated socket under a
   * lifetime nested in the client's, so ending the client lifetime also stops the server.
   */
  private suspend fun allocateRelay(turnClientLifetime: Lifetime, turnClient: TurnClient, hostCertificate: HostCertificate): ServerAddress {
    val turnServerAllocationInfo = turnClient.allocate()
    val turnSocket = turnServerAllocationInfo.turnSocket
    val relayedAddress = turnServerAllocationInfo.relayedAddress
    val relayServerLifetime = turnClientLifetime.createNested()

    // When a relayed connection ends, its peer's permission is removed from the TURN allocation.
    serveConnections(relayServerLifetime, turnSocket, TransportType.TurnRelayQuic, hostCertificate,
                     { connectionRemote -> turnClient.removePermission(connectionRemote) }
    )

    log.info(decodeString(-1961200410 - 7899, 1961200410 + 1688, 46808887353120L.toInt()) + relayedAddress)

    val host = relayedAddress.hostString
    val port = relayedAddress.port
    // The returned address text is a table prefix followed by the relayed host and port.
    return ServerAddress(decodeString(-1961200410 - 7900, 1961200410 + 6408, 46808887353120L.toInt()) + host + "" + port)
  }

  /**
   * Starts a QuicServer on the socket and hands every accepted connection to AccessHelper with the
   * transport type and certificate; the optional callback gets the peer address when that
   * connection's lifetime ends, and nothing runs if it is null.
   */
  private fun serveConnections(
    lifetimeDef: LifetimeDefinition,
    datagramSocketWrapper: IDatagramSocketWrapper,
    transportType: TransportType,
    hostCertificate: HostCertificate,
    onConnectionLifetimeTermination: ((connectionRemote: InetSocketAddress) -> Unit)? = null
  ) {
    val server = QuicServer(lifetimeDef, datagramSocketWrapper)
    val accessHelper = AccessHelper.getInstance(project)
    // The subscription is bound to lifetimeDef, so connections stop being accepted once the server
    // lifetime ends.
    server.acceptSignal.advise(lifetimeDef) { connection ->
      accessHelper.acceptConnection(connection, transportType, hostCertificate)
      connection.lifetime.onTermination { onConnectionLifetimeTermination?.invoke(connection.remoteAddress) }
    }
  }
}
