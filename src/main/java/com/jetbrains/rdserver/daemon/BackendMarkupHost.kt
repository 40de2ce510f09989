/*
 * Attaches per-client markup contributors to documents and editors through user-data maps keyed by
 * ClientId, and reads them back for the current client. registerMarkupModelContributors fills the
 * maps and ties each entry to a Lifetime. The markupModelContributor getters look up
 * ClientId.current, and the suppressMarkupSynchronization functions go through the document's
 * contributor. Key names and error texts come from a cached string pool, and several steps go
 * through call sites that CallSiteLinkage links once per cell index and shares across calls.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.MarkupModelListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.BootstrapFactory
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.ActionTimestamp
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

// Per-position masks applied while unpacking the string pool.
private val ROUND_KEYS = intArrayOf(34, 108, 51, 35, 15, 79, 108)

// Start mask for a pooled string, chosen by its first character.
private val STRING_KEY_TABLE = intArrayOf(
  243, 131, 157, 3, 90, 56, 222, 219, 212, 149, 6, 107, 91, 207, 123, 220,
  140, 231, 83, 30, 161, 241, 39, 162, 203, 16, 0, 122, 78, 154, 108, 175,
  236, 55, 139, 178, 86, 52, 112, 84, 106, 185, 121, 124, 145, 67, 170, 173,
  255, 155, 48, 177, 152, 47, 202, 198, 102, 164, 193, 144, 217, 46, 44, 11,
  143, 130, 194, 183, 116, 4, 136, 247, 165, 104, 93, 199, 129, 77, 101, 80,
  75, 118, 189, 176, 8, 191, 254, 74, 192, 41, 187, 233, 253, 20, 17, 230,
  251, 201, 2, 234, 21, 125, 111, 23, 208, 158, 159, 167, 180, 226, 50, 181,
  45, 218, 160, 70, 128, 224, 148, 214, 250, 238, 71, 239, 200, 166, 151, 142,
  81, 141, 244, 97, 168, 26, 36, 98, 9, 66, 37, 133, 42, 120, 62, 64,
  240, 22, 223, 15, 147, 96, 252, 58, 53, 172, 109, 10, 137, 205, 242, 171,
  49, 32, 99, 186, 29, 40, 134, 14, 59, 76, 100, 95, 51, 197, 146, 68,
  19, 232, 114, 195, 117, 190, 89, 28, 54, 196, 115, 138, 210, 88, 33, 174,
  92, 34, 61, 237, 85, 225, 12, 211, 43, 25, 182, 156, 72, 119, 204, 235,
  206, 248, 227, 153, 65, 126, 24, 18, 169, 184, 13, 31, 179, 105, 229, 35,
  132, 246, 87, 249, 213, 135, 188, 5, 221, 127, 94, 73, 7, 103, 245, 27,
  110, 60, 63, 57, 163, 69, 215, 216, 79, 38, 209, 82, 228, 150, 113, 1
)

/**
 * Built once when the file's class initializes. decryptString treats a slot outside its 14
 * entries, or a slot left null, as missing.
 */
private val encryptedStrings: Array<String?> = decodeStringPool()
/**
 * Parallel to encryptedStrings; decryptString fills each slot on its first request and returns the
 * cached value afterwards.
 */
private val decryptedStrings = arrayOfNulls<String>(14)

/**
 * One map per document, shared by all clients and filled by registerMarkupModelContributors.
 */
private val DOCUMENT_CONTRIBUTOR_KEY = Key.create<HashMap<ClientId, BackendMarkupModelContributor>>(
  decryptString(1384810985, -1384818062, 61747360001580L.toInt()))
private val EDITOR_CONTRIBUTOR_KEY = Key.create<HashMap<ClientId, BackendEditorMarkupModelContributor>>(
  decryptString(1384810991, 1384836548, 61747360001580L.toInt()))

/**
 * Returns null in three cases: the linked timestamp site returns a non-null array, the document
 * has no map, or ClientId.current has no entry.
 */
val Document.markupModelContributor: BackendMarkupModelContributor?
  get() {
    val seed = 21492473964442L
    val timestamps = timestampSite(0, -6773549322285981988L, seed)
    val userData = try {
      // A non-null result from the linked site ends the lookup before any user data is read.
      if (timestamps != null) return null
      getUserData(DOCUMENT_CONTRIBUTOR_KEY) ?: return null
    } catch (e: IllegalStateException) {
      // An IllegalStateException is not rethrown as it is: it passes through the exception sites
      // in cells 2 and 3, and what they return is thrown.
      throwChained(2, 3, e, -6821140923032665943L, seed)
    }
    try {
      return userData[ClientId.current]
    } catch (e: IllegalStateException) {
      throw exceptionSite(3, e, -6821140923032665943L, seed)
    }
  }

/**
 * Same lookup as the document getter, but on the editor's own map and with cells 4 to 6 for its
 * linked sites.
 */
val Editor.markupModelContributor: BackendEditorMarkupModelContributor?
  get() {
    val seed = 18221136125775L
    val timestamps = timestampSite(4, -7409960870478846455L, seed)
    val userData = try {
      if (timestamps != null) return null
      getUserData(EDITOR_CONTRIBUTOR_KEY) ?: return null
    } catch (e: IllegalStateException) {
      throwChained(5, 6, e, -7384932081952081796L, seed)
    }
    try {
      return userData[ClientId.current]
    } catch (e: IllegalStateException) {
      throw exceptionSite(6, e, -7384932081952081796L, seed)
    }
  }

/**
 * Suppresses synchronization on the document's contributor for the current client while block
 * runs. The suppression lifetime ends in finally, so it also ends when block throws or is
 * cancelled.
 */
suspend fun Editor.suppressMarkupSynchronization(reason: String, block: suspend () -> Unit) {
  val seed = 3038476495198L
  val timestamps = timestampSite(7, -1208207663393468392L, seed)
  // A non-null timestamp array is treated like a missing contributor, so it leads to the error
  // below.
  val contributor = (if (timestamps != null) null else try {
    document.markupModelContributor
  } catch (e: IllegalStateException) {
    throw exceptionSite(16, e, -1183776863063159187L, seed)
  }) ?: error(decryptString(-1934618990, 1934620266, seed.toInt()))
  // Created before the try so that finally terminates it even when suppress itself throws.
  val lifetime = LifetimeDefinition()
  try {
    contributor.suppressor.suppress(lifetime.lifetime, reason)
    block()
  } finally {
    lifetime.terminate()
  }
}

/**
 * The caller's lifetime bounds the suppression here, so the suppression outlasts this call until
 * that lifetime terminates.
 */
fun Editor.suppressMarkupSynchronization(lifetime: Lifetime, reason: String) {
  val seed = 76869223967310L
  val timestamps = timestampSite(20, -1428816859758521592L, seed)
  val contributor = try {
    if (timestamps != null) null else document.markupModelContributor
  } catch (e: IllegalStateException) {
    throwChained(21, 22, e, -1404518223658005123L, seed)
  } ?: error(decryptString(2100694407, 2100691626, seed.toInt()))
  contributor.suppressor.suppress(lifetime, reason)
}

// The pool is kept in two segments; every chunk is masked and followed by the length of the next chunk.
private fun decodeStringPool(): Array<String?> {
  val pool = arrayOfNulls<String>(14)
  // The second segment starts at the slot count returned by the first, so the two fill consecutive
  // slots.
  val count = decodeSegment(pool, 0, "", 28, 114)
  decodeSegment(pool, count, "", 30, 50)
  return pool
}

/**
 * Reads data chunk by chunk. Each character is XORed with mask combined with ROUND_KEYS at its
 * position modulo 7, and the interned chunk is stored in the next slot. Example: with firstLength
 * 3 and 7 characters, chars 0 to 2 form one entry and char 3 gives the next length, say 3. Chars 4
 * to 6 form the next entry, offset reaches 7, and start+2 is returned.
 */
private fun decodeSegment(pool: Array<String?>, start: Int, data: String, firstLength: Int, mask: Int): Int {
  if (data.isEmpty()) return start
  var count = start
  var length = firstLength
  var offset = 0
  while (true) {
    val chars = data.substring(offset, offset + length).toCharArray()
    for (i in chars.indices) {
      chars[i] = (chars[i].code xor (mask xor ROUND_KEYS[i % ROUND_KEYS.size])).toChar()
    }
    pool[count++] = String(chars).intern()
    offset += length
    // A length character that points past the end makes substring throw.
    if (offset >= data.length) return count
    length = data[offset].code
    offset++
  }
}

// Decodes a pooled string once and caches the result by its slot.
private fun decryptString(id: Int, key: Int, seed: Int): String {
  // Only the low 16 bits of the three XORed values pick the slot.
  val slot = (id xor seed xor 0xffffe7cf.toInt()) and 0xffff
  if (encryptedStrings.getOrNull(slot) == null) return ""
  if (decryptedStrings[slot] == null) {
    val chars = encryptedStrings[slot]!!.toCharArray()
    // The first stored character picks a value from STRING_KEY_TABLE. That value is subtracted,
    // modulo 256, from the low byte of key xor seed for even positions and from the next byte for
    // odd positions.
    val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
    val mixed = key xor seed
    var even = (mixed and 0xff) - shift
    // Example: a low byte of 10 and a shift of 20 give -10, which wraps to 246.
    if (even < 0) even += 256
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) odd += 256
    // Even and odd positions keep separate running masks. After each character is decoded, its
    // mask is rotated right by 3 within 8 bits and XORed with that decoded character, so each
    // output depends on the earlier outputs of the same parity.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor even).toChar()
        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (chars[i].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
      }
    }
    decryptedStrings[slot] = String(chars).intern()
  }
  return decryptedStrings[slot]!!
}

// Passes the failure through two linked sites in turn.
private fun throwChained(first: Int, second: Int, e: IllegalStateException, key: Long, seed: Long): Nothing {
  val chained = try {
    throw exceptionSite(first, e, key, seed)
  } catch (thrown: IllegalStateException) {
    thrown
  }
  throw exceptionSite(second, chained, key, seed)
}

/**
 * Links the site for cell once, through bootstrapHandle, and then invokes its target with key and
 * seed. A LinkageError raised while linking stays in the cell, so every later call rethrows it
 * from get.
 */
private fun timestampSite(cell: Int, key: Long, seed: Long): Array<ActionTimestamp>? {
  val linked = CallSiteLinkage.cells[cell] ?: try {
    CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", timestampSiteType()), null)
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(cell, null, error)
  }
  try {
    // The call shape, two Longs returning an ActionTimestamp array, matches timestampSiteType,
    // which site checked against the target's type.
    return (linked.get() as CallSite).target.invokeExact(key, seed) as Array<ActionTimestamp>?
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass(thrown)
  }
}

/**
 * Same linking pattern as timestampSite, for an (Any, Long, Long) target. The
 * IllegalStateException it produces is returned, and callers decide whether to throw it.
 */
private fun exceptionSite(cell: Int, failure: Any, key: Long, seed: Long): IllegalStateException {
  val linked = CallSiteLinkage.cells[cell] ?: try {
    CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(cell, null, error)
  }
  try {
    return (linked.get() as CallSite).target.invokeExact(failure, key, seed) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass(thrown)
  }
}

/**
 * Resolves the static bootstrap method a on BootstrapFactory once and shares it in cell 1, which
 * no site call here uses. failure turns reflective exceptions into LinkageErrors so they are
 * cached and rethrown like link failures.
 */
private fun bootstrapHandle(): MethodHandle {
  val linked = CallSiteLinkage.cells[1] ?: try {
    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapFactory::class.java, "a", bootstrapType()), null)
  } catch (error: ReflectiveOperationException) {
    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(1, null, error)
  }
  return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType =
  MethodType.methodType(CallSite::class.java,
    arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))

private fun timestampSiteType(): MethodType =
  MethodType.methodType(Array<ActionTimestamp>::class.java, arrayOf<Class<*>>(Long::class.java, Long::class.java))

private fun exceptionSiteType(): MethodType =
  MethodType.methodType(IllegalStateException::class.java,
    arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java))

// Stores the markup contributors of a guest's editor and of its document under the keys above while the lifetime
// lives; the document's contributor of a client is shared by its editors, and its storage follows the highlighters
// of the document's markup model. Returns the document's contributor.
internal fun Editor.registerMarkupModelContributors(clientId: ClientId, lifetime: Lifetime): BackendMarkupModelContributor {
  val documentContributors = document.getUserData(DOCUMENT_CONTRIBUTOR_KEY)
    ?: HashMap<ClientId, BackendMarkupModelContributor>().also { document.putUserData(DOCUMENT_CONTRIBUTOR_KEY, it) }
  // Each client gets its document contributor only once. Later editors of the same document reuse
  // it, so the first registration's lifetime controls removal and the listener.
  if (clientId !in documentContributors) {
    val storage = BackendMarkupModelContributor(document, clientId).also { documentContributors[clientId] = it }.storage
    lifetime.onTermination { documentContributors.remove(clientId) }
    val markupModel = MarkupModel.forDocument(document)
    // The listener is disposed with a nested disposable of lifetime, so the storage stops tracking
    // highlighters once that lifetime ends.
    markupModel.addMarkupModelListener(lifetime.createNestedDisposable(), object : MarkupModelListener {
      override fun afterAdded(highlighter: RangeHighlighterEx) = storage.register(highlighter)
      override fun beforeRemoved(highlighter: RangeHighlighterEx) = storage.unregister(highlighter)
    })
    // Highlighters already in the model are registered after the listener is attached, so new ones
    // arrive through afterAdded.
    markupModel.allHighlighters.forEach(storage::register)
  }
  val editorContributors = getUserData(EDITOR_CONTRIBUTOR_KEY)
    ?: HashMap<ClientId, BackendEditorMarkupModelContributor>().also { putUserData(EDITOR_CONTRIBUTOR_KEY, it) }
  // Unlike the document entry, the editor entry is replaced on every call.
  editorContributors[clientId] = BackendEditorMarkupModelContributor(this, clientId)
  lifetime.onTermination { editorContributors.remove(clientId) }
  return documentContributors.getValue(clientId)
}
