/*
 * Reports which remote guests take the IDE write lock to the guest's solution model, batched over
 * half a second. Once the project is initialized, and only while the service lifetime is alive,
 * the monitor registers a WriteLocksListener with the application. Each write action started by a
 * client other than the session's own records that client's holder index and extends a sequence of
 * holder changes, then queues a merged update. When the queue fires, the gathered holders and
 * sequence go out through writeLockAcquired and both collections are cleared, so each message
 * covers only the actions since the previous flush.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.startup.StartupManager
import com.intellij.util.application
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.followMe.FollowMeManager

class BackendWriteLocksMonitor(val session: GuestProjectSession) : LifetimedService() {
  init {
    // Registration waits for project initialization, and the liveness check skips it if the
    // service was disposed meanwhile; passing this as the parent disposable removes the listener
    // when the service is disposed.
    StartupManager.getInstance(session.project).runWhenProjectIsInitialized {
      if (!serviceLifetime.isNotAlive) {
        application.addApplicationListener(WriteLocksListener(this), this)
      }
    }
  }


  internal class WriteLocksListener(private val monitor: BackendWriteLocksMonitor) : ApplicationListener {
    /**
     * Updates queued here within the 500 ms span merge when equal, so a burst of write actions
     * yields a single pending flush.
     */
    private val sendDataQueue = MergingUpdateQueue(decodeString(-975554010 - -6893, 975554010 - 4242, 112922304596401L.toInt()), QUEUE_INTERVAL, true, MergingUpdateQueue.ANY_COMPONENT)
    /**
     * Indexes follow first appearance since the last flush: getOrPut reads the map size before
     * inserting, so clients A then B get 0 and 1.
     */
    private val uniqueHoldersMap = mutableMapOf<ClientId, WriteLockHolderToIndex>()
    private val holdersSequence = mutableListOf<Int>()

    override fun writeActionStarted(action: Any) {
      try {
        val clientId = ClientId.current
        if (clientId == monitor.session.clientId) return
        val userName = FollowMeManager.getInstance(monitor.session.project).getUser(clientId).name
        val userIndex = uniqueHoldersMap.getOrPut(clientId) { WriteLockHolderToIndex(userName, uniqueHoldersMap.size) }.index
        // Only changes of holder are kept: A, A, B, A gives [0, 1, 0].
        if (holdersSequence.isEmpty() || holdersSequence.last() != userIndex) holdersSequence.add(userIndex)

        sendDataQueue.queue(object : Update(decodeString(-223474350 - -20651, 223474350 - 6525, 51612398535005L.toInt())) {
          override fun run() {
            // If the service is gone nothing is sent, and the collections are left as they are.
            if (monitor.serviceLifetime.isNotAlive) return
            monitor.session.solution.writeLockAcquired.fire(WriteLockInfo(uniqueHoldersMap.values.toList(), holdersSequence))
            uniqueHoldersMap.clear()
            holdersSequence.clear()
          }
        })
      }
      catch (ex: Exception) {
        // Failures, for example in the user lookup, are only logged, so the write action itself is
        // not disturbed.
        Logger.getInstance(BackendWriteLocksMonitor::class.java).warn(ex)
      }
    }

    private companion object {
      private const val QUEUE_INTERVAL = 500

      private val DECODE_TABLE = intArrayOf(
        239, 26, 185, 2, 103, 194, 186, 15, 20, 71, 37, 227, 92, 27, 255, 146, 219, 87, 115, 53, 135, 36, 209, 9, 170, 251, 174, 130, 230, 101, 221, 111, 77, 229, 16, 81, 86, 104, 151, 11, 137, 5, 33, 29, 47, 10, 198, 144, 100, 45, 233, 173, 80, 193, 192, 204, 220, 211, 187, 28, 134, 228, 120, 250, 156, 14, 17, 190, 88, 222, 180, 252, 175, 160, 31, 217, 119, 246, 241, 210, 78, 50, 114, 6, 166, 125, 60, 231, 138, 215, 188, 155, 110, 184, 56, 89, 74, 24, 226, 98, 25, 35, 171, 58, 85, 106, 99, 139, 90, 96, 232, 164, 140, 128, 109, 200, 237, 41, 131, 12, 30, 4, 122, 22, 127, 157, 189, 205, 168, 18, 83, 235, 218, 7, 145, 44, 163, 152, 143, 124, 176, 149, 112, 178, 148, 113, 249, 172, 54, 107, 93, 123, 154, 183, 1, 234, 224, 158, 117, 61, 240, 48, 202, 108, 116, 105, 213, 244, 21, 203, 132, 179, 136, 159, 95, 52, 208, 97, 3, 161, 167, 94, 150, 70, 46, 23, 191, 245, 129, 223, 236, 79, 38, 34, 63, 169, 57, 253, 141, 67, 64, 195, 19, 153, 247, 181, 225, 199, 201, 197, 177, 68, 43, 121, 72, 59, 42, 216, 207, 182, 40, 196, 243, 82, 102, 214, 206, 238, 75, 84, 39, 55, 32, 133, 51, 212, 73, 165, 65, 8, 13, 91, 118, 248, 126, 254, 62, 142, 49, 242, 69, 76, 162, 66, 0,
      )
      private val DECRYPT_KEYS = intArrayOf(
        56, 59, 1, 1, 3, 86, 102,
      )

      // Encoded string table, each entry decoded lazily by decodeString
      private val encodedStrings = buildEncodedStrings()
      private val decodedStringCache = arrayOfNulls<String>(4)


      /**
       * Walks a source string in segments, each segment's length taken from the character right
       * after the previous segment, and decrypts each segment into the next slot; when the first
       * source runs out it switches to a second source with key 89.
       */
      private fun buildEncodedStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(4)
        var id = 0
        var full = ""
        var end = full.length
        var segmentLength = 6
        var key = 2
        var i = -1
        while (true) {
          i++
          if (i + segmentLength > end) return strings
          val segment = full.substring(i, i + segmentLength)
          strings[id++] = String(decryptChunk(segment, key)).intern()
          i += segmentLength
          if (i < end) {
            segmentLength = full[i].code
          } else if (key == 2) {
            // first source exhausted, continue with the second one
            full = ""
            end = full.length
            segmentLength = '!'.code
            key = 89
            i = -1
          } else {
            return strings
          }
        }
      }

      /**
       * Each character is XORed with msgKey combined with DECRYPT_KEYS cycled by position, so
       * applying it twice restores the input.
       */
      private fun decryptChunk(chunk: String, msgKey: Int): CharArray {
        val record = chunk.toCharArray()
        for (ii in record.indices) {
          var c = record[ii].code
          c = c xor (msgKey xor DECRYPT_KEYS[ii % DECRYPT_KEYS.size])
          record[ii] = c.toChar()
        }
        return record
      }

      @Suppress("SameParameterValue")
      private fun decodeString(key0: Int, key1: Int, key2: Int): String {
        // The slot index comes from key0 and key2 alone; key1 only affects the running keys below.
        val cacheKey = (key0 xor key2 xor 0x1CA1) and 0xFFFF
        val cached = decodedStringCache[cacheKey]
        if (cached != null) return cached
        val keyMaterialChars = (encodedStrings[cacheKey] ?: return "").toCharArray()
        // The low byte of the first stored character picks a base value from DECODE_TABLE, which
        // is subtracted from each byte of key1 xor key2, wrapping into 0..255.
        val lookupIndex = keyMaterialChars[0].code and 0x000000FF
        val baseKey = DECODE_TABLE.getOrElse(lookupIndex) { 147 }
        val mixedKey = key1 xor key2
        var runningLow = (mixedKey and 0x000000FF) - baseKey
        if (runningLow < 0) runningLow += 0x00000100
        var runningHigh = ((mixedKey and 0x0000FFFF) ushr 8) - baseKey
        if (runningHigh < 0) runningHigh += 0x00000100

        for (position in keyMaterialChars.indices) {
          val current = keyMaterialChars[position]
          // Even positions use the low running key and odd positions use the high one; after each
          // character, its key is rotated right by 3 within 8 bits and XORed with the character
          // just produced.
          if ((position % 2) == 0) {
            keyMaterialChars[position] = (current.code xor runningLow).toChar()
            runningLow = runningLow ushr 3 or (runningLow shl 5) xor keyMaterialChars[position].code
            runningLow = runningLow and 0x000000FF
          } else {
            keyMaterialChars[position] = (current.code xor runningHigh).toChar()
            runningHigh = runningHigh ushr 3 or (runningHigh shl 5) xor keyMaterialChars[position].code
            runningHigh = runningHigh and 0x000000FF
          }
        }
        val decoded = String(keyMaterialChars).intern()
        // Later calls with the same slot return this cached string without decoding again.
        decodedStringCache[cacheKey] = decoded
        return decoded
      }
    }
  }
}
