/*
 * Keeps one client's editor ("who") following another client's ("whom") in a project by pairing
 * the leader's selected text editor with an editor the follower opens on the same file.
 * Construction pairs the leader's current editor. After that, the FileEditorManagerListener
 * callbacks pair each newly opened or selected leader editor, but only when the event runs under
 * the leader's ClientId. Each pair is an EditorToEditorSynchronizer kept in synchronizedEditors
 * and removed when its combined lifetime ends. If the follower, while not in full sync, moves to a
 * file other than the leader's, following is ended through FollowMeManager. Log and dump labels
 * come from the companion's decryptString lookup.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.document.isLocalFile
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.info
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.followMe.FollowMeManager

class FollowMeSynchronizer(
  private val lifetime: Lifetime,
  private val who: ClientId,
  private val whom: ClientId, // who is followed
  private val project: Project
): FileEditorManagerListener {
  /**
   * Keyed by the leader's editor, so each leader editor has at most one live pairing; entries
   * leave only through the termination callback set in syncFollower.
   */
  private val synchronizedEditors = hashMapOf<Editor, EditorToEditorSynchronizer>()

  /**
   * The logger name joins two looked-up labels with both client ids, so messages from different
   * follow pairs can be told apart.
   */
  private val logger = getLogger(
    "${decryptString(-1813412206, 1813403849, 76959037415968L.toInt())}$who" +
    "${decryptString(-1813412205, -1813387798, 76959037415968L.toInt())}$whom")

  init {
    // Runs under the leader's ClientId so selectedTextEditor returns the leader's editor; with no
    // selection, or an editor that isn't an EditorImpl, nothing is paired at start.
    ClientId.withClientId(whom) {
      FileEditorManager.getInstance(project).selectedTextEditor as? EditorImpl
    }?.let { syncFollower(it) }
  }

  private fun syncFollower(leadEditor: EditorImpl) {
    // Under the follower's ClientId, opens the leader's file with focus and takes the first editor
    // only if it is a TextEditor backed by an EditorImpl; a document with no file, or a file
    // rejected by shouldIgnore, yields null.
    val followEditor = ClientId.withClientId(who) {
      (FileDocumentManager.getInstance().getFile(leadEditor.document)
        ?.takeIf { !shouldIgnore(it, leadEditor) }?.let { file ->
          FileEditorManager.getInstance(project).openFile(file, true)
            .firstOrNull()
        } as? TextEditor)?.editor as? EditorImpl
    }

    // The file open above happens even when this leader editor is already paired; only the new
    // pairing is skipped.
    if (leadEditor in synchronizedEditors) return
    if (followEditor == null) return

    // The pairing lasts until the first of three ends: this object's lifetime, the leader editor's
    // disposal or the follower editor's disposal.
    val livefetime = lifetime.intersect(leadEditor.disposable.createLifetime()).intersect(followEditor.disposable.createLifetime())
    val synchronizer = EditorToEditorSynchronizer(leadEditor, followEditor, livefetime)
    synchronizer.install()
    synchronizedEditors[leadEditor] = synchronizer
    // Removing the entry on termination lets a later selection of the same leader editor be paired
    // again.
    livefetime.onTerminationIfAlive {
      synchronizedEditors.remove(leadEditor)
    }
  }

  /**
   * True means the follower should not open the file: always for a LightVirtualFile; otherwise,
   * when not under the local client id, for a document that BackendDocumentHost tracks under a
   * documentId that isn't a local file. Untracked documents are not ignored.
   */
  private fun shouldIgnore(leadFile: VirtualFile, leadEditor: EditorImpl): Boolean {
    if (leadFile is LightVirtualFile) return true
    if (ClientId.isCurrentlyUnderLocalId) return false
    val synchronizer = BackendDocumentHost.getInstance(project).tryGetSynchronizer(leadEditor.document) ?: return false
    return !synchronizer.documentId.isLocalFile()
  }

  override fun fileOpenedSync(source: FileEditorManager,
                              file: VirtualFile,
                              editorsWithProviders: List<FileEditorWithProvider>) {
    // Picks the editor opened for this exact file; with none, followEditor is null and the cast in
    // the last line returns early.
    val followEditor = editorsWithProviders.find { (editor, _) -> editor.file == file }?.fileEditor
    // Checked before the leader test because it reacts to the follower's own events and may end
    // the follow.
    if (followerBreaksFollowing(followEditor)) return
    if (ClientId.current != whom) return
    syncFollower((followEditor as? TextEditor)?.editor as? EditorImpl ?: return)
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    if (followerBreaksFollowing(event.newEditor)) return
    val leadEditor = (event.newEditor as? TextEditor)?.editor as? EditorImpl ?: return
    if (ClientId.current != whom) return
    syncFollower(leadEditor)
  }

  /**
   * Only events under the follower's ClientId count. Returns false under full sync, or when the
   * new editor shows the same file as the leader's selected editor (both null also count as the
   * same). Otherwise it logs both editors and both ids, unregisters the follower and returns true
   * so the caller stops.
   */
  private fun followerBreaksFollowing(fileEditor: FileEditor?): Boolean {
    if (ClientId.current != who) return false

    val followMeManager = FollowMeManager.getInstance(project)
    if (followMeManager.isFullSyncBetween(who, whom)) return false

    val whomFileEditor = ClientId.withClientId(whom) { FileEditorManager.getInstance(project).selectedEditor }
    val selectedFile = whomFileEditor?.file
    if (selectedFile == fileEditor?.file) return false

    // Long.toInt keeps the low 32 bits; the result is the salt passed with each label lookup
    // below.
    val salt = 26162203300638L.toInt()
    logger.info { "${decryptString(-1557497956, -1557513401, salt)}$fileEditor${decryptString(-1557497955, 1557513699, salt)}$whomFileEditor" }
    logger.info { "${decryptString(-1557497958, 1557511898, salt)}$who${decryptString(-1557497957, 1557524408, salt)}$whom" }

    FollowMeManager.getInstance(project).unregisterFollower(who)
    return true
  }

  @Suppress("DEPRECATION")
  fun dump(): String {
    val salt = 17563581228238L.toInt()
    return buildString {
      appendln(decryptString(-1459961784, 1459957919, salt))
      appendln(decryptString(-1459961786, 1459969997, salt) + who)
      appendln(decryptString(-1459961788, 1459961325, salt) + whom)
      appendln(decryptString(-1459961787, 1459959018, salt) + lifetime.isAlive)
      appendln(decryptString(-1459961790, 1459971001, salt))
      for ((_, value) in synchronizedEditors) {
        appendln(value.dump())
      }
    }
  }

  // Packed string table and its decoder
  companion object {
    /**
     * Filled once by init; decryptedStrings caches each decoded entry under the same index, with
     * 36 slots in each array.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(36)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 50
      var position = -1
      var key = 90
      var lastPart = false
      // Each pass reads one chunk. Position starts at -1 so the increment lands on the chunk
      // start; after a chunk, the char at the next position gives the next chunk's length and is
      // skipped by that same increment.
      while (true) {
        position++
        if (packedLength > 0) {
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each char is XORed with key xor a mask that cycles through seven values by index, so
          // index 8 uses the mask for 8 % 7 = 1.
          val mask = when (index % 7) { 0 -> 36; 1 -> 45; 2 -> 27; 3 -> 95; 4 -> 99; 5 -> 19; else -> 68 }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        }
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        // When the first part runs out, the loop switches once to the second part with chunk
        // length 25 and key 32, and it stops after that part.
        if (lastPart) break
        packed = ""
        packedLength = packed.length
        chunkLength = 25
        position = -1
        key = 32
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(36)
    }

    private fun decryptString(id: Int, keySeed: Int, salt: Int): String {
      // Only the low 16 bits of id xor salt xor the constant pick the slot; an index out of range
      // or an empty slot returns "".
      val index = (id xor salt xor 0xffffe490.toInt()) and 0xffff
      if (encryptedStrings.getOrNull(index) == null) return ""
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first char picks a shift from a fixed 256-entry table, and 255 falls
        // to the default of 130.
        val shift = when (chars[0].code and 0xff) {
          0 -> 140; 1 -> 234; 2 -> 177; 3 -> 116; 4 -> 24; 5 -> 245; 6 -> 204; 7 -> 185
          8 -> 210; 9 -> 126; 10 -> 230; 11 -> 83; 12 -> 207; 13 -> 101; 14 -> 247; 15 -> 255
          16 -> 47; 17 -> 64; 18 -> 108; 19 -> 179; 20 -> 224; 21 -> 201; 22 -> 129; 23 -> 81
          24 -> 89; 25 -> 77; 26 -> 165; 27 -> 55; 28 -> 222; 29 -> 209; 30 -> 238; 31 -> 49
          32 -> 37; 33 -> 56; 34 -> 219; 35 -> 156; 36 -> 136; 37 -> 237; 38 -> 181; 39 -> 1
          40 -> 143; 41 -> 148; 42 -> 225; 43 -> 58; 44 -> 197; 45 -> 174; 46 -> 109; 47 -> 110
          48 -> 53; 49 -> 154; 50 -> 128; 51 -> 98; 52 -> 94; 53 -> 26; 54 -> 146; 55 -> 34
          56 -> 115; 57 -> 212; 58 -> 68; 59 -> 205; 60 -> 59; 61 -> 199; 62 -> 40; 63 -> 70
          64 -> 155; 65 -> 163; 66 -> 241; 67 -> 186; 68 -> 196; 69 -> 31; 70 -> 121; 71 -> 160
          72 -> 96; 73 -> 105; 74 -> 15; 75 -> 8; 76 -> 46; 77 -> 246; 78 -> 93; 79 -> 10
          80 -> 221; 81 -> 200; 82 -> 78; 83 -> 16; 84 -> 35; 85 -> 19; 86 -> 228; 87 -> 23
          88 -> 20; 89 -> 82; 90 -> 54; 91 -> 243; 92 -> 182; 93 -> 120; 94 -> 178; 95 -> 137
          96 -> 254; 97 -> 22; 98 -> 14; 99 -> 141; 100 -> 158; 101 -> 227; 102 -> 85; 103 -> 125
          104 -> 67; 105 -> 250; 106 -> 184; 107 -> 39; 108 -> 218; 109 -> 111; 110 -> 157; 111 -> 18
          112 -> 145; 113 -> 226; 114 -> 87; 115 -> 2; 116 -> 30; 117 -> 138; 118 -> 127; 119 -> 97
          120 -> 88; 121 -> 162; 122 -> 133; 123 -> 114; 124 -> 90; 125 -> 193; 126 -> 229; 127 -> 131
          128 -> 60; 129 -> 6; 130 -> 57; 131 -> 144; 132 -> 104; 133 -> 132; 134 -> 198; 135 -> 36
          136 -> 170; 137 -> 48; 138 -> 175; 139 -> 252; 140 -> 248; 141 -> 71; 142 -> 217; 143 -> 65
          144 -> 172; 145 -> 27; 146 -> 240; 147 -> 73; 148 -> 171; 149 -> 112; 150 -> 100; 151 -> 86
          152 -> 7; 153 -> 189; 154 -> 21; 155 -> 72; 156 -> 50; 157 -> 13; 158 -> 187; 159 -> 183
          160 -> 168; 161 -> 135; 162 -> 214; 163 -> 173; 164 -> 32; 165 -> 106; 166 -> 4; 167 -> 42
          168 -> 80; 169 -> 84; 170 -> 62; 171 -> 220; 172 -> 122; 173 -> 190; 174 -> 152; 175 -> 3
          176 -> 74; 177 -> 242; 178 -> 147; 179 -> 195; 180 -> 176; 181 -> 124; 182 -> 25; 183 -> 232
          184 -> 45; 185 -> 244; 186 -> 107; 187 -> 61; 188 -> 231; 189 -> 180; 190 -> 76; 191 -> 161
          192 -> 44; 193 -> 202; 194 -> 208; 195 -> 28; 196 -> 216; 197 -> 63; 198 -> 192; 199 -> 92
          200 -> 251; 201 -> 102; 202 -> 233; 203 -> 9; 204 -> 134; 205 -> 249; 206 -> 66; 207 -> 5
          208 -> 223; 209 -> 0; 210 -> 236; 211 -> 188; 212 -> 191; 213 -> 149; 214 -> 43; 215 -> 166
          216 -> 194; 217 -> 38; 218 -> 164; 219 -> 211; 220 -> 213; 221 -> 235; 222 -> 17; 223 -> 151
          224 -> 215; 225 -> 118; 226 -> 113; 227 -> 51; 228 -> 253; 229 -> 12; 230 -> 119; 231 -> 95
          232 -> 239; 233 -> 69; 234 -> 142; 235 -> 11; 236 -> 206; 237 -> 117; 238 -> 29; 239 -> 33
          240 -> 167; 241 -> 79; 242 -> 52; 243 -> 169; 244 -> 91; 245 -> 103; 246 -> 150; 247 -> 41
          248 -> 123; 249 -> 203; 250 -> 153; 251 -> 139; 252 -> 75; 253 -> 99; 254 -> 159
          else -> 130
        }
        // evenKey comes from the low byte of keySeed xor salt and oddKey from its second byte,
        // each minus shift and wrapped into 0..255; a byte of 10 with shift 140 gives -130, then
        // 126.
        val mixed = keySeed xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char, its key is rotated
        // right by three bits within a byte and XORed with the decoded char, so a key of 1 becomes
        // 32 before that XOR.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached and interned so each label is decoded only once.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
