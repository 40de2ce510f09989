/*
 * Serves two HTTP endpoints for a lobby web page. isSupported accepts GET and POST requests whose
 * URI starts with the data or status path. isOriginAllowed then checks the Origin and Referer
 * headers against the configured lobby URL. process reads a URL from the request body and checks
 * it with isAllowedUrl. It then either answers with a fixed body or passes the URL to
 * StatusUrlHandler. Paths, the registry key, the content type and log texts come from a companion
 * string table. That table is unpacked once at class load and decoded on demand, with each decoded
 * entry cached by index.
 */
package com.jetbrains.rdserver.access

import com.intellij.codeWithMe.client.ClientEnvironment
import com.intellij.codeWithMe.client.ClientLinkResolver
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteDev.downloader.CodeWithMeClientDownloader
import com.intellij.util.io.host
import com.intellij.util.io.origin
import com.intellij.util.io.referrer
import com.jetbrains.codeWithMe.model.ClientBuildInfo
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rdserver.binding.StatusUrlHandler
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URI
import java.nio.CharBuffer
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.ide.HttpRequestHandler.OriginCheckResult
import org.jetbrains.io.send

/**
 * The handler has no instance fields, so every request reads the companion tables and the current
 * lobby URL setting anew.
 */
internal class LobbyRequestHandler : HttpRequestHandler() {
  companion object {
    /**
     * Companion properties are initialised in declaration order. This table must be filled before
     * basePath and the other derived values call decodeString, or that call would find no array.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Decoded entries are cached by index alone. A later call for the same index gets the first
     * result, whatever seed or key it passes.
     */
    private val decodedStrings = arrayOfNulls<String>(43)

    /**
     * dataPath and statusPath both extend basePath. process tests dataPath first, so a URI that
     * starts with both is handled as a data request.
     */
    val basePath = decodeString(1409657850 + 23752, 1409657850 + 33890, 130256358462310L.toInt())
    private val dataPath = basePath + decodeString(1409657850 + 23763, -1409657850 - 26046, 130256358462310L.toInt())
    private val statusPath = basePath + decodeString(1409657850 + 23762, 1409657850 + 48313, 130256358462310L.toInt())
    /**
     * Sent as the UTF-8 body of the OK response to an accepted data request.
     */
    private val cwmPath = ""

    /**
     * Used with matches, so the whole URL path must fit the pattern, not just part of it.
     */
    private val pathPattern = Regex(decodeString(1409657850 + 23765, -1409657850 - 38475, 130256358462310L.toInt()))

    // Fills the encoded string table from two packed pools of length-prefixed chunks
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(43)
      // unpackPool returns the next free slot, so the second pool continues where the first
      // stopped. Together the pools must not produce more than 43 entries.
      val count = unpackPool("", 7, 30, strings, 0)
      unpackPool("", 18, 67, strings, count)
      return strings
    }

    /**
     * The first chunk's length is firstLength. After each chunk, one char gives the next chunk's
     * length. Every char is XORed with key xor a mask that repeats every 7 positions. For key 30,
     * the first two chars use 30 xor 78 = 80 and 30 xor 94 = 64.
     */
    private fun unpackPool(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var offset = 0
      // An empty pool writes nothing and returns start unchanged.
      if (packed.isEmpty()) return count
      while (true) {
        // A length char that points past the end of packed makes substring throw, so the pool must
        // be well formed.
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        // The do-while runs at least once, so a zero-length chunk would index chars[0] and throw.
        // Chunk lengths must be at least 1.
        do {
          val mask = when (j % 7) {
            0 -> 78
            1 -> 94
            2 -> 76
            3 -> 19
            4 -> 89
            5 -> 79
            else -> 67
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        }
        while (j < chars.size)
        out[count++] = String(chars).intern()
        offset += chunkLength
        // Once the last chunk is consumed, the count of filled slots goes back to the caller.
        // Otherwise the next char is read as a length and skipped.
        if (offset >= packed.length) return count
        chunkLength = packed[offset].code
        offset++
      }
    }

    // Decodes (and caches) an entry of the encoded string table
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // The index is the low 16 bits of the three values XORed together. An index outside the 43
      // slots, or an empty slot, yields "" and nothing is cached.
      val index = (selector xor key xor 0xffffdb83.toInt()) and 0xffff
      if (encodedStrings.getOrNull(index) == null) return ""
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded char picks the shift. That char is still decoded below
      // like the others.
      val shift = when (chars[0].code and 0xff) {
        0 -> 232; 1 -> 87; 2 -> 25; 3 -> 169; 4 -> 100; 5 -> 57; 6 -> 121; 7 -> 187
        8 -> 71; 9 -> 102; 10 -> 246; 11 -> 55; 12 -> 134; 13 -> 26; 14 -> 38; 15 -> 44
        16 -> 161; 17 -> 56; 18 -> 127; 19 -> 154; 20 -> 130; 21 -> 86; 22 -> 125; 23 -> 33
        24 -> 151; 25 -> 67; 26 -> 63; 27 -> 98; 28 -> 159; 29 -> 45; 30 -> 252; 31 -> 132
        32 -> 3; 33 -> 0; 34 -> 218; 35 -> 179; 36 -> 209; 37 -> 240; 38 -> 247; 39 -> 92
        40 -> 117; 41 -> 172; 42 -> 238; 43 -> 94; 44 -> 152; 45 -> 192; 46 -> 48; 47 -> 122
        48 -> 216; 49 -> 116; 50 -> 176; 51 -> 72; 52 -> 226; 53 -> 124; 54 -> 34; 55 -> 53
        56 -> 168; 57 -> 27; 58 -> 115; 59 -> 194; 60 -> 82; 61 -> 79; 62 -> 30; 63 -> 81
        64 -> 88; 65 -> 139; 66 -> 135; 67 -> 198; 68 -> 58; 69 -> 208; 70 -> 182; 71 -> 103
        72 -> 1; 73 -> 140; 74 -> 90; 75 -> 224; 76 -> 205; 77 -> 60; 78 -> 181; 79 -> 59
        80 -> 229; 81 -> 76; 82 -> 211; 83 -> 123; 84 -> 68; 85 -> 253; 86 -> 173; 87 -> 147
        88 -> 112; 89 -> 133; 90 -> 217; 91 -> 142; 92 -> 120; 93 -> 223; 94 -> 2; 95 -> 41
        96 -> 110; 97 -> 131; 98 -> 104; 99 -> 195; 100 -> 49; 101 -> 23; 102 -> 241; 103 -> 163
        104 -> 105; 105 -> 222; 106 -> 22; 107 -> 170; 108 -> 6; 109 -> 150; 110 -> 8; 111 -> 52
        112 -> 201; 113 -> 89; 114 -> 234; 115 -> 137; 116 -> 13; 117 -> 144; 118 -> 221; 119 -> 214
        120 -> 66; 121 -> 47; 122 -> 207; 123 -> 83; 124 -> 96; 125 -> 50; 126 -> 197; 127 -> 5
        128 -> 146; 129 -> 9; 130 -> 162; 131 -> 78; 132 -> 113; 133 -> 143; 134 -> 126; 135 -> 4
        136 -> 148; 137 -> 160; 138 -> 206; 139 -> 46; 140 -> 108; 141 -> 225; 142 -> 43; 143 -> 196
        144 -> 36; 145 -> 54; 146 -> 31; 147 -> 118; 148 -> 101; 149 -> 84; 150 -> 111; 151 -> 184
        152 -> 141; 153 -> 15; 154 -> 167; 155 -> 249; 156 -> 210; 157 -> 233; 158 -> 18; 159 -> 40
        160 -> 109; 161 -> 191; 162 -> 11; 163 -> 215; 164 -> 174; 165 -> 166; 166 -> 119; 167 -> 157
        168 -> 19; 169 -> 12; 170 -> 203; 171 -> 251; 172 -> 200; 173 -> 70; 174 -> 51; 175 -> 75
        176 -> 235; 177 -> 91; 178 -> 99; 179 -> 190; 180 -> 64; 181 -> 213; 182 -> 93; 183 -> 69
        184 -> 29; 185 -> 164; 186 -> 77; 187 -> 236; 188 -> 10; 189 -> 138; 190 -> 199; 191 -> 62
        192 -> 202; 193 -> 37; 194 -> 243; 195 -> 153; 196 -> 250; 197 -> 74; 198 -> 16; 199 -> 106
        200 -> 136; 201 -> 180; 202 -> 244; 203 -> 165; 204 -> 7; 205 -> 245; 206 -> 186; 207 -> 220
        208 -> 35; 209 -> 17; 210 -> 21; 211 -> 73; 212 -> 255; 213 -> 204; 214 -> 149; 215 -> 175
        216 -> 158; 217 -> 155; 218 -> 188; 219 -> 171; 220 -> 114; 221 -> 248; 222 -> 228; 223 -> 61
        224 -> 178; 225 -> 254; 226 -> 107; 227 -> 20; 228 -> 185; 229 -> 212; 230 -> 231; 231 -> 24
        232 -> 97; 233 -> 42; 234 -> 237; 235 -> 230; 236 -> 239; 237 -> 177; 238 -> 28; 239 -> 129
        240 -> 128; 241 -> 183; 242 -> 85; 243 -> 95; 244 -> 227; 245 -> 219; 246 -> 156; 247 -> 80
        248 -> 193; 249 -> 65; 250 -> 32; 251 -> 39; 252 -> 242; 253 -> 145; 254 -> 14
        else -> 189
      }
      // The even and odd masks come from the low and second bytes of seed xor key, each reduced by
      // shift modulo 256. For mixed 0x1234 and shift 0x40: even = 0x34 - 0x40 = -12, which becomes
      // 244. Odd = 0x12 - 0x40 = -46, which becomes 210.
      val mixed = seed xor key
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      // Even and odd positions keep separate masks. After each char, its mask is rotated right by
      // 3 bits within a byte and XORed with the decoded char, so decoding must run left to right.
      // Example rotation: 0x01 becomes 0x20.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * A registry flag (default true) switches the handler off entirely. Otherwise only GET and POST
   * under the two path prefixes are claimed.
   */
  override fun isSupported(request: FullHttpRequest): Boolean {
    val stringKey = 71167919916022L.toInt()
    if (!Registry.`is`(decodeString(-311815530 - 14882, 311815530 + 26070, stringKey), true)) return false

    val supportedMethod = request.method() in arrayOf(HttpMethod.GET, HttpMethod.POST)
    if (!supportedMethod) return false

    val uri = request.uri()
    return uri.startsWith(dataPath) || uri.startsWith(statusPath)
  }

  override fun isOriginAllowed(request: HttpRequest): OriginCheckResult {
    val stringKey = 73197338176388L.toInt()
    val logger = Logger.getInstance(LobbyRequestHandler::class.java)

    val referrerHeader = request.referrer
    val host = request.host
    val origin = request.origin
    logger.debug(decodeString(1789498710 - 42325, -1789498710 + 56353, stringKey) + host +
                 decodeString(1789498710 - 42326, 1789498710 - 63125, stringKey) + origin +
                 decodeString(1789498710 - 42311, -1789498710 + 50863, stringKey) + referrerHeader)
    fun getAllowedUrl(): String? {
      val lobbyUrl = CodeWithMeSystemSettings.lobbyUrl.value
      val hostWithScheme = URI(lobbyUrl.scheme, null, lobbyUrl.host, lobbyUrl.port, null, null, null)
      logger.debug(decodeString(1789498710 - 42312, 1789367640 + 61598, stringKey) + lobbyUrl +
                   decodeString(1789498710 - 42313, 1789498710 - 45364, stringKey) + hostWithScheme)
      // A missing Origin header never equals the string, so such requests are forbidden.
      if (hostWithScheme.toASCIIString() == request.origin) {
        // The full lobby URL is returned, not just the host, so the Referer check below covers the
        // path too.
        return lobbyUrl.toASCIIString() + ""
      }

      val origin = request.origin
      logger.warn(decodeString(1789498710 - 42314, -1789498710 + 41261, stringKey) + hostWithScheme +
                  decodeString(1789498710 - 42315, 1789367640 + 64542, stringKey) + origin)
      return null
    }

    val allowedUrl = getAllowedUrl() ?: return OriginCheckResult.FORBID

    if (referrerHeader != null && !referrerHeader.startsWith(allowedUrl)) {
      logger.warn(decodeString(1789498710 - 42316, 1789367640 + 65241, stringKey) + allowedUrl +
                  decodeString(1789498710 - 42317, 1789498710 - 52819, stringKey) + referrerHeader)
      return OriginCheckResult.FORBID
    }

    return OriginCheckResult.ALLOW
  }

  /**
   * Runs four checks in order: prefix, parse, path pattern, then resolved download links. The
   * first failure logs a warning and returns false.
   */
  private fun isAllowedUrl(url: String): Boolean {
    val stringKey = 1560223876818L.toInt()
    // The URL has to start with the configured lobby URL
    val allowedHost = CodeWithMeSystemSettings.lobbyUrl.value.toString() + ""
    if (!url.startsWith(allowedHost)) {
      val lobbyUrl = CodeWithMeSystemSettings.lobbyUrl.value
      Logger.getInstance(LobbyRequestHandler::class.java).warn(
        decodeString(-1150794600 + 39081, -1150794600 + 16627, stringKey) + lobbyUrl +
        decodeString(-1150794600 + 39080, 1150794600 - 47852, stringKey) + url + "")
      return false
    }

    val uri = try {
      URI(url)
    }
    catch (e: Throwable) {
      Logger.getInstance(LobbyRequestHandler::class.java).warn(
        decodeString(-1150794600 + 39083, 1150794600 - 33527, stringKey) + url, e)
      return false
    }

    val path = uri.path.trimStart(*charArrayOf())
    if (!pathPattern.matches(path)) {
      Logger.getInstance(LobbyRequestHandler::class.java).warn(
        decodeString(-1150794600 + 39085, -1150794600 + 43148, stringKey) + url +
        decodeString(-1150794600 + 39084, -1150794600 + 17118, stringKey) + pathPattern.pattern +
        decodeString(-1150794600 + 39087, -1150794600 + 23100, stringKey) + path)
      return false
    }

    try {
      // The running IDE's build number and the current client environment decide which client
      // download the URL resolves to.
      val build = ApplicationInfo.getInstance().build.toString()
      val (downloadInfo, _) = ClientLinkResolver.resolve(uri, ClientBuildInfo(build, ClientEnvironment.current()))

      // Both download URLs have to be valid
      if (!CodeWithMeClientDownloader.isValidDownloadUrl(downloadInfo.primaryDownloadUrl())) {
        Logger.getInstance(LobbyRequestHandler::class.java).warn(
          decodeString(-1150794600 + 39088, -1150794600 + 19061, stringKey) + downloadInfo.primaryDownloadUrl())
        return false
      }
      // Reached only when the primary URL is valid, so true means both URLs passed.
      if (CodeWithMeClientDownloader.isValidDownloadUrl(downloadInfo.secondaryDownloadUrl())) {
        return true
      }

      Logger.getInstance(LobbyRequestHandler::class.java).warn(
        decodeString(-1150794600 + 39091, -1150794600 + 36058, stringKey) + downloadInfo.secondaryDownloadUrl())
      return false
    }
    catch (e: Throwable) {
      Logger.getInstance(LobbyRequestHandler::class.java).warn(
        decodeString(-1150794600 + 39090, -1150794600 + 47188, stringKey) + url +
        decodeString(-1150794600 + 39093, -1150794600 + 46762, stringKey) + e.message, e)
      return false
    }
  }

  /**
   * The request body is read as the URL for both GET and POST. If the URL is rejected, false is
   * returned and nothing is sent on the channel.
   */
  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val stringKey = 5480977801483L.toInt()
    if (request.uri().startsWith(dataPath)) {
      val url = request.content().toString(Charsets.UTF_8)
      Logger.getInstance(LobbyRequestHandler::class.java).info(
        decodeString(-599514180 - 10533, -599514180 - 16355, stringKey) + url + "")

      if (!isAllowedUrl(url)) return false

      // The response body is cwmPath, encoded as UTF-8 into a newly allocated buffer.
      val buffer = DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                                           HttpResponseStatus.OK,
                                           ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(cwmPath), Charsets.UTF_8))
      buffer.headers().set(HttpHeaderNames.CONTENT_TYPE, decodeString(-599514180 - 10515, 599514180 + 27468, stringKey))

      buffer.send(context.channel(), request)
      return true
    }
    else if (request.uri().startsWith(statusPath)) {
      val url = request.content().toString(Charsets.UTF_8)
      Logger.getInstance(LobbyRequestHandler::class.java).info(
        decodeString(-599514180 - 10513, -599514180 - 19568, stringKey) + url + "")

      if (!isAllowedUrl(url)) {
        return false
      }

      // The URL reaches StatusUrlHandler only after the same isAllowedUrl checks as data requests.
      // The client then gets an empty OK response.
      StatusUrlHandler().handle(null, url)
      HttpResponseStatus.OK.send(context.channel(), request)
      return true
    }

    // Reached when the URI starts with neither the data path nor the status path.
    return false
  }
}
