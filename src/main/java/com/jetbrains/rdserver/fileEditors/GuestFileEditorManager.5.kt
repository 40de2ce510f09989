package com.jetbrains.rdserver.fileEditors

import com.jetbrains.rd.ide.model.BootstrapFactory
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

class GuestFileEditorManager : LifetimedService(), ClientFileEditorManager {

  companion object {
    /**
     * Both arrays are indexed by the same slot. A null entry in decryptedStrings means that slot
     * has not been decoded yet.
     */
    private val encryptedStrings: Array<String>
    private val decryptedStrings: Array<String?>

    // Decodes the string at the slot chosen by slotKey and salt once, then serves it from the cache.
    private fun decryptString(slotKey: Int, charKey: Int, salt: Int): String {
      // The slot is the XOR of slotKey, salt and 0x304, cut to 16 bits, so it stays in 0..65535
      // but must still fall inside both arrays. For example, slotKey 0x0305 with salt 0 gives slot
      // 1.
      val slot = (slotKey xor salt xor 0x304) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot].toCharArray()
        // Only the low byte of the first stored char picks the seed. The table covers 0..254, so
        // the else branch is reached only for 255. The first char is itself decoded in the loop
        // below like every other char.
        val seed = when (chars[0].code and 0xff) {
          0 -> 109
          1 -> 43
          2 -> 125
          3 -> 12
          4 -> 35
          5 -> 130
          6 -> 38
          7 -> 102
          8 -> 238
          9 -> 84
          10 -> 190
          11 -> 129
          12 -> 134
          13 -> 227
          14 -> 44
          15 -> 253
          16 -> 247
          17 -> 223
          18 -> 149
          19 -> 208
          20 -> 137
          21 -> 16
          22 -> 107
          23 -> 196
          24 -> 180
          25 -> 96
          26 -> 174
          27 -> 22
          28 -> 186
          29 -> 179
          30 -> 138
          31 -> 139
          32 -> 239
          33 -> 114
          34 -> 115
          35 -> 61
          36 -> 67
          37 -> 189
          38 -> 244
          39 -> 79
          40 -> 240
          41 -> 99
          42 -> 218
          43 -> 48
          44 -> 212
          45 -> 82
          46 -> 60
          47 -> 156
          48 -> 34
          49 -> 88
          50 -> 183
          51 -> 126
          52 -> 52
          53 -> 243
          54 -> 42
          55 -> 120
          56 -> 252
          57 -> 9
          58 -> 141
          59 -> 164
          60 -> 175
          61 -> 50
          62 -> 205
          63 -> 66
          64 -> 250
          65 -> 192
          66 -> 15
          67 -> 117
          68 -> 254
          69 -> 166
          70 -> 54
          71 -> 231
          72 -> 29
          73 -> 150
          74 -> 72
          75 -> 146
          76 -> 90
          77 -> 181
          78 -> 143
          79 -> 153
          80 -> 32
          81 -> 148
          82 -> 168
          83 -> 226
          84 -> 220
          85 -> 202
          86 -> 23
          87 -> 133
          88 -> 158
          89 -> 145
          90 -> 121
          91 -> 10
          92 -> 222
          93 -> 167
          94 -> 173
          95 -> 127
          96 -> 108
          97 -> 184
          98 -> 28
          99 -> 62
          100 -> 69
          101 -> 56
          102 -> 81
          103 -> 80
          104 -> 162
          105 -> 0
          106 -> 65
          107 -> 216
          108 -> 73
          109 -> 105
          110 -> 217
          111 -> 3
          112 -> 128
          113 -> 191
          114 -> 119
          115 -> 110
          116 -> 92
          117 -> 49
          118 -> 116
          119 -> 198
          120 -> 185
          121 -> 8
          122 -> 204
          123 -> 224
          124 -> 172
          125 -> 45
          126 -> 193
          127 -> 14
          128 -> 242
          129 -> 209
          130 -> 103
          131 -> 39
          132 -> 214
          133 -> 30
          134 -> 187
          135 -> 152
          136 -> 246
          137 -> 170
          138 -> 157
          139 -> 1
          140 -> 17
          141 -> 87
          142 -> 53
          143 -> 83
          144 -> 229
          145 -> 78
          146 -> 155
          147 -> 194
          148 -> 85
          149 -> 123
          150 -> 154
          151 -> 36
          152 -> 46
          153 -> 236
          154 -> 51
          155 -> 18
          156 -> 232
          157 -> 199
          158 -> 230
          159 -> 248
          160 -> 255
          161 -> 93
          162 -> 95
          163 -> 64
          164 -> 7
          165 -> 195
          166 -> 144
          167 -> 5
          168 -> 86
          169 -> 228
          170 -> 47
          171 -> 171
          172 -> 111
          173 -> 163
          174 -> 57
          175 -> 233
          176 -> 136
          177 -> 21
          178 -> 63
          179 -> 75
          180 -> 176
          181 -> 13
          182 -> 203
          183 -> 25
          184 -> 140
          185 -> 151
          186 -> 159
          187 -> 112
          188 -> 101
          189 -> 94
          190 -> 76
          191 -> 221
          192 -> 37
          193 -> 118
          194 -> 182
          195 -> 97
          196 -> 104
          197 -> 251
          198 -> 249
          199 -> 106
          200 -> 26
          201 -> 131
          202 -> 77
          203 -> 206
          204 -> 235
          205 -> 201
          206 -> 20
          207 -> 207
          208 -> 124
          209 -> 161
          210 -> 58
          211 -> 215
          212 -> 210
          213 -> 19
          214 -> 200
          215 -> 225
          216 -> 70
          217 -> 211
          218 -> 122
          219 -> 219
          220 -> 27
          221 -> 197
          222 -> 135
          223 -> 2
          224 -> 165
          225 -> 33
          226 -> 59
          227 -> 6
          228 -> 4
          229 -> 31
          230 -> 41
          231 -> 40
          232 -> 241
          233 -> 89
          234 -> 237
          235 -> 160
          236 -> 91
          237 -> 178
          238 -> 142
          239 -> 98
          240 -> 147
          241 -> 100
          242 -> 234
          243 -> 113
          244 -> 11
          245 -> 213
          246 -> 177
          247 -> 169
          248 -> 245
          249 -> 71
          250 -> 132
          251 -> 55
          252 -> 188
          253 -> 68
          254 -> 74
          else -> 24
        }
        val mixed = charKey xor salt
        // The even key is the low byte of charKey XOR salt minus the seed, wrapped back into
        // 0..255. For example, a low byte of 10 with seed 20 gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key is built the same way from the second byte (bits 8..15) of charKey XOR salt.
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use two separate running keys. Each key depends on every earlier
        // decoded char of the same parity, so the chars must be processed front to back.
        for (position in chars.indices) {
          val current = chars[position]
          if (position % 2 == 0) {
            chars[position] = (current.code xor evenKey).toChar()
            // Within 8 bits, the shift pair rotates the key right by 3. The key then folds in the
            // decoded char, not the stored one, and the mask keeps it in 0..255. Only the low byte
            // of a char is changed by the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (current.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The cache is keyed by slot alone. charKey and salt take effect only on the first call
        // for a slot; later calls return the cached string whatever keys they pass.
        decryptedStrings[slot] = String(chars).intern()
      }
      // Not null here, because the branch above fills the slot whenever it was empty.
      return decryptedStrings[slot]!!
    }

    /**
     * This never returns normally. The RuntimeException return type lets a caller write "throw
     * rethrow(x)" so the compiler sees the path end.
     */
    private fun rethrow(thrown: Throwable): RuntimeException = throw thrown

    // Each call site below is linked lazily through the bootstrap handle and cached in its Linkage cell.
    private fun callVoidSite8(flag: Boolean, first: Long, second: Long) {
      // Cell 8 belongs to this site alone. Each site number must keep its own cell, even where the
      // name and type are shared.
      var linked = Linkage.cells.get(8)
      if (linked == null) {
        linked = try {
          Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", voidSiteType()), null)
        }
        catch (error: LinkageError) {
          // A LinkageError from linking is handed to Linkage.keep as the stored error instead of
          // being thrown from here.
          Linkage.keep(8, null, error)
        }
      }
      // invokeExact needs the static argument types to match voidSiteType exactly (boolean, long,
      // long, returning void). Changing a parameter type here or there makes the call fail.
      try {
        (linked.get() as CallSite).target.invokeExact(flag, first, second)
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun bootstrapHandle(): MethodHandle {
      // Cell 9 holds the bootstrap handle shared by every call site below, so the lookup runs at
      // most until the cell is filled.
      var linked = Linkage.cells.get(9)
      if (linked == null) {
        linked = try {
          // This looks up the static method "a" on BootstrapFactory with the bootstrap signature.
          // A reflective failure is wrapped through Linkage.failure, while a LinkageError is kept
          // as it is.
          Linkage.keep(9, MethodHandles.lookup().findStatic(BootstrapFactory::class.java, "a", bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          Linkage.keep(9, null, Linkage.failure(error))
        }
        catch (error: LinkageError) {
          Linkage.keep(9, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      // Lookup, name and MethodType in, CallSite out: the standard shape of an invokedynamic
      // bootstrap method.
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun voidSiteType(): MethodType {
      // Primitive boolean and long types are used, not boxed ones, so they match the exact
      // invocation in callVoidSite8.
      val parameters = arrayOf<Class<*>>(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Void.TYPE, parameters)
    }

    private fun callBooleanSite10(first: Long, second: Long): Boolean {
      var linked = Linkage.cells.get(10)
      if (linked == null) {
        linked = try {
          Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", booleanSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(10, null, error)
        }
      }
      try {
        // The cast to Boolean together with invokeExact must agree with the primitive boolean
        // return in booleanSiteType.
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun booleanSiteType(): MethodType {
      val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
    }

    private fun callThrowableSite11(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = Linkage.cells.get(11)
      if (linked == null) {
        linked = try {
          Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(11, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun throwableSiteType(): MethodType {
      // The first parameter is typed as Any so that any receiver, including null, fits one shared
      // type. Sites 11 to 15, 17 and 18 all use this type.
      val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Throwable::class.java, parameters)
    }

    private fun callThrowableSite12(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = Linkage.cells.get(12)
      if (linked == null) {
        linked = try {
          // Sites 11 to 18 link the same name, but each stores into its own cell. They therefore
          // get separate CallSite objects.
          Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(12, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun callThrowableSite13(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = Linkage.cells.get(13)
      if (linked == null) {
        linked = try {
          Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(13, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun callThrowableSite14(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = Linkage.cells.get(14)
      if (linked == null) {
        linked = try {
          Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(14, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun callThrowableSite15(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = Linkage.cells.get(15)
      if (linked == null) {
        linked = try {
          Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(15, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun callBooleanSite16(first: Long, second: Long): Boolean {
      var linked = Linkage.cells.get(16)
      if (linked == null) {
        linked = try {
          Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", booleanSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(16, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun callThrowableSite17(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = Linkage.cells.get(17)
      if (linked == null) {
        linked = try {
          Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(17, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun callThrowableSite18(receiver: Any?, first: Long, second: Long): Throwable {
      var linked = Linkage.cells.get(18)
      if (linked == null) {
        linked = try {
          Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00db", throwableSiteType()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(18, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as Throwable
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }
  }
}
