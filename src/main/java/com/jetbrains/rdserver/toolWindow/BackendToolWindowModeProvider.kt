/*
 * Chooses how the backend exposes a tool window to a client by returning a ToolWindowExtractorMode
 * for its id. getBackendToolWindowMode checks sources in a fixed order and the first that gives an
 * answer wins: a null id, a registry override, a per-client view-model extractor, the extractor
 * extension point, the factory type, then built-in defaults. The tool window ids, registry keys
 * and message keys it compares against are stored as packed strings. These are unpacked once when
 * the object is created and decoded lazily through decryptString, which caches each result by
 * slot.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowModeProvider
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

object BackendToolWindowModeProvider : ToolWindowModeProvider {
  /**
   * Filled once when the object is initialised; decryptString reads its slots by index.
   */
  private val encryptedStrings: Array<String> = unpackStrings()
  /**
   * Cache parallel to encryptedStrings with the same 17 slots; a null slot has not been decoded
   * yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(17)

  override fun getBackendToolWindowMode(id: String?, clientId: ClientId): ToolWindowExtractorMode {
    if (id == null) return ToolWindowExtractorMode.DISABLE
    
    // A registry override is checked before every other source, so it can replace any mode chosen
    // later.
    getForcedMode(id)?.let {
      return it
    }
    
    findViewModelExtractor(id, clientId)?.let {
      return it.mode
    }
    
    // This runs only when no client-specific extractor matched; the first extension whose extract
    // accepts the id supplies the mode.
    ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.extract(id) }?.let {
      return it.mode
    }

    val factory = findToolWindowFactory(id)
    if (factory is ViewModelToolWindowFactory) {
      return ToolWindowExtractorMode.PER_CLIENT
    }

    // This is reached only when no earlier source produced a mode.
    return getDefaultMode(id, clientId)
  }

  private fun getDefaultMode(id: String, clientId: ClientId): ToolWindowExtractorMode {
    // toInt keeps the low 32 bits of the literal; the same seed goes into every decryptString call
    // in this method.
    val seed = 9914664508749L.toInt()
    if (decryptString(-1879976236, 1879973358, seed) == id
        || decryptString(-1879976237, -1879996458, seed) == id
        || decryptString(-1879976238, 1879969332, seed) == id
        || decryptString(-1879976239, -1879968913, seed) == id
        || decryptString(-1879976240, -1879994364, seed) == id) {
      return ToolWindowExtractorMode.MIRROR
    }

    // Because of the short-circuit &&, the registry flag is read only when the id matches.
    if (decryptString(-1879976225, 1879988056, seed) == id
        && Registry.`is`(decryptString(-1879976226, -1879991886, seed))) {
      return ToolWindowExtractorMode.MIRROR
    }

    val unattendedHostManager = UnattendedHostManager.getInstance()
    // Both conditions must hold: the host is unattended and the requesting client is the
    // controller. Otherwise the result is FALLBACK.
    return if (unattendedHostManager.isUnattendedMode && unattendedHostManager.isControllerClientId(clientId)) {
      ToolWindowExtractorMode.PROJECTOR_STEALING
    } else {
      ToolWindowExtractorMode.FALLBACK
    }
  }

  /**
   * Returns true only for the single id decoded here.
   */
  fun isSafeToolWindow(id: String): Boolean =
    decryptString(-1740937411, 1740957668, 91012097961132L.toInt()) == id

  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val seed = 123476635878240L.toInt()
    val rawRegistryValue = Registry.stringValue(decryptString(-621115146, -621100935, seed))
    // An empty registry value means there is no override, so the normal mode lookup continues.
    if (rawRegistryValue.isEmpty()) {
      return null
    }

    val entries = rawRegistryValue.split(*charArrayOf())
    for (entry in entries) {
      // With limit = 2 the mode part keeps any later delimiters, and an entry without both parts
      // is skipped.
      val parts = entry.split(*charArrayOf(), limit = 2)
      if (parts.size != 2) continue

      val currentToolWindowId = parts[0].trim()
      val currentMode = parts[1].trim()

      // Entries are read in order and the first matching entry with a valid mode name wins. Any
      // later entries for the same id are ignored.
      if (id == currentToolWindowId) {
        try {
          return ToolWindowExtractorMode.valueOf(currentMode)
        }
        catch (ex: IllegalArgumentException) {
          // An unknown mode name is only logged and the loop goes on, so a later entry for the
          // same id can still apply.
          Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(ex)
        }
      }
    }

    return null
  }

  fun getSupportedToolWindowsList(): String {
    val seed = 41971354240472L.toInt()
    // CLion and AppCode get a different message key from every other IDE.
    return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
      CodeWithMePluginBundle.message(decryptString(-933851571, 933828663, seed))
    } else {
      CodeWithMePluginBundle.message(decryptString(-933851566, 933834951, seed))
    }
  }

  // Splits the packed segments into their length-prefixed strings, each masked with its segment key.
  private fun unpackStrings(): Array<String> {
    val strings = Array(17) { "" }
    // The count returned for the first segment is the start index of the second, so the second
    // segment's strings are stored right after the first's.
    val count = unpackSegment("", 8, 119, strings, 0)
    unpackSegment("", 49, 95, strings, count)
    return strings
  }

  private fun unpackSegment(packed: String, firstLength: Int, mask: Int, target: Array<String>, start: Int): Int {
    // Empty input writes nothing and returns start unchanged.
    if (packed.isEmpty()) return start
    var count = start
    var length = firstLength
    var position = 0
    while (true) {
      // The first piece has the length firstLength, and every later piece is preceded by one char
      // whose code is its length. For example, with firstLength 8 the first piece is chars 0 to 7,
      // and char 8 gives the length of the piece that starts at 9.
      val chars = packed.substring(position, position + length).toCharArray()
      for (i in chars.indices) {
        // The pad cycles through seven values by position within the piece and restarts at 0 for
        // every piece.
        val pad = when (i % 7) {
          0 -> 32
          1 -> 106
          2 -> 2
          3 -> 75
          4 -> 109
          5 -> 86
          else -> 126
        }
        chars[i] = (chars[i].code xor (mask xor pad)).toChar()
      }
      target[count++] = String(chars).intern()
      position += length
      // Stops once the pieces reach the end of the input and returns the index after the last
      // string written.
      if (position >= packed.length) return count
      length = packed[position].code
      position++
    }
  }

  // Decodes one of the unpacked strings on first use and caches the result.
  private fun decryptString(index: Int, key: Int, seed: Int): String {
    // The slot is the low 16 bits of index xor seed xor the constant. getOrNull below turns a slot
    // outside the array into an empty result instead of an exception.
    val slot = (index xor seed xor 0xffff8b9a.toInt()) and 0xffff
    if (encryptedStrings.getOrNull(slot).isNullOrEmpty()) return ""
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot].toCharArray()
    // The shift is taken from the first char while it is still encoded, before the loop changes
    // it.
    val shift = when (chars[0].code and 0xff) {
      0 -> 249; 1 -> 252; 2 -> 85; 3 -> 231; 4 -> 221; 5 -> 217; 6 -> 66; 7 -> 162
      8 -> 250; 9 -> 158; 10 -> 254; 11 -> 210; 12 -> 215; 13 -> 71; 14 -> 161; 15 -> 163
      16 -> 17; 17 -> 69; 18 -> 21; 19 -> 241; 20 -> 137; 21 -> 206; 22 -> 190; 23 -> 141
      24 -> 22; 25 -> 251; 26 -> 104; 27 -> 79; 28 -> 199; 29 -> 171; 30 -> 11; 31 -> 123
      32 -> 244; 33 -> 223; 34 -> 233; 35 -> 180; 36 -> 90; 37 -> 126; 38 -> 92; 39 -> 208
      40 -> 145; 41 -> 51; 42 -> 186; 43 -> 246; 44 -> 36; 45 -> 122; 46 -> 33; 47 -> 157
      48 -> 53; 49 -> 38; 50 -> 74; 51 -> 88; 52 -> 13; 53 -> 4; 54 -> 57; 55 -> 31
      56 -> 12; 57 -> 77; 58 -> 143; 59 -> 198; 60 -> 119; 61 -> 227; 62 -> 175; 63 -> 154
      64 -> 81; 65 -> 65; 66 -> 187; 67 -> 80; 68 -> 237; 69 -> 32; 70 -> 30; 71 -> 109
      72 -> 60; 73 -> 27; 74 -> 78; 75 -> 150; 76 -> 197; 77 -> 95; 78 -> 149; 79 -> 226
      80 -> 135; 81 -> 128; 82 -> 117; 83 -> 146; 84 -> 191; 85 -> 42; 86 -> 168; 87 -> 192
      88 -> 203; 89 -> 220; 90 -> 111; 91 -> 236; 92 -> 239; 93 -> 1; 94 -> 183; 95 -> 194
      96 -> 235; 97 -> 213; 98 -> 112; 99 -> 97; 100 -> 165; 101 -> 20; 102 -> 240; 103 -> 125
      104 -> 70; 105 -> 82; 106 -> 115; 107 -> 113; 108 -> 142; 109 -> 133; 110 -> 6; 111 -> 59
      112 -> 121; 113 -> 45; 114 -> 72; 115 -> 209; 116 -> 189; 117 -> 14; 118 -> 37; 119 -> 232
      120 -> 219; 121 -> 29; 122 -> 124; 123 -> 153; 124 -> 35; 125 -> 169; 126 -> 140; 127 -> 68
      128 -> 211; 129 -> 114; 130 -> 242; 131 -> 50; 132 -> 2; 133 -> 214; 134 -> 47; 135 -> 234
      136 -> 67; 137 -> 247; 138 -> 204; 139 -> 3; 140 -> 130; 141 -> 15; 142 -> 185; 143 -> 129
      144 -> 107; 145 -> 202; 146 -> 73; 147 -> 87; 148 -> 34; 149 -> 46; 150 -> 108; 151 -> 5
      152 -> 55; 153 -> 230; 154 -> 173; 155 -> 147; 156 -> 84; 157 -> 176; 158 -> 238; 159 -> 61
      160 -> 25; 161 -> 118; 162 -> 164; 163 -> 196; 164 -> 170; 165 -> 54; 166 -> 41; 167 -> 106
      168 -> 144; 169 -> 228; 170 -> 152; 171 -> 91; 172 -> 75; 173 -> 103; 174 -> 201; 175 -> 166
      176 -> 207; 177 -> 248; 178 -> 200; 179 -> 179; 180 -> 159; 181 -> 177; 182 -> 193; 183 -> 181
      184 -> 39; 185 -> 83; 186 -> 23; 187 -> 52; 188 -> 148; 189 -> 56; 190 -> 243; 191 -> 134
      192 -> 151; 193 -> 89; 194 -> 94; 195 -> 255; 196 -> 10; 197 -> 76; 198 -> 216; 199 -> 48
      200 -> 116; 201 -> 174; 202 -> 86; 203 -> 184; 204 -> 188; 205 -> 19; 206 -> 212; 207 -> 182
      208 -> 138; 209 -> 120; 210 -> 205; 211 -> 63; 212 -> 224; 213 -> 99; 214 -> 8; 215 -> 172
      216 -> 100; 217 -> 139; 218 -> 40; 219 -> 44; 220 -> 96; 221 -> 28; 222 -> 225; 223 -> 49
      224 -> 7; 225 -> 16; 226 -> 178; 227 -> 43; 228 -> 131; 229 -> 93; 230 -> 58; 231 -> 253
      232 -> 102; 233 -> 101; 234 -> 132; 235 -> 167; 236 -> 24; 237 -> 98; 238 -> 195; 239 -> 110
      240 -> 218; 241 -> 160; 242 -> 229; 243 -> 0; 244 -> 127; 245 -> 64; 246 -> 18; 247 -> 62
      248 -> 156; 249 -> 26; 250 -> 222; 251 -> 105; 252 -> 245; 253 -> 155; 254 -> 136
      else -> 9
    }
    val mixed = key xor seed
    // The low byte of key xor seed minus the shift gives the even key, wrapped into 0..255. For
    // example, a low byte of 16 and a shift of 20 give -4, which becomes 252.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    // The odd key is built the same way from the second byte of the mixed value.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // The key is rotated right by 3 within 8 bits and then xored with the char just decoded.
        // Each step therefore depends on earlier output, so the chars must be decoded in order
        // from index 0.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val result = String(chars).intern()
    // The result is stored so that later calls for the same slot return it without decoding again.
    decryptedStrings[slot] = result
    return result
  }
}
