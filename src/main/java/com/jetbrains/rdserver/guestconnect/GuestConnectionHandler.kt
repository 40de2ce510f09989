/*
 * Coordinates one guest's connection request: each wire the guest opens is queued, the first wire
 * on a socket or QUIC transport becomes active, and the first connect call starts one background
 * access decision. When that decision completes stateFuture, completeConnect pairs it with the
 * active wire, or else the earliest queued wire, and completes connectFuture. Each caller's
 * WireStatusHandler turns that into OK for the chosen wire and NotCreated for the rest. Closing
 * ends the lifetime, which cancels connectFuture, and a failed or cancelled connectFuture ends the
 * lifetime in turn.
 */
package com.jetbrains.rdserver.guestconnect

import com.intellij.codeWithMe.ui.AccessNotification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rdserver.access.AccessHelper
import com.jetbrains.rdserver.access.ConnectionRequest
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.BiFunction
import kotlinx.coroutines.future.await

@Suppress("UnstableApiUsage")
class GuestConnectionHandler(val project: Project, val request: ConnectionRequest, private val unattended: Boolean) {
    companion object {
        /**
         * Per-position masks for unpack, cycled by character index modulo 7 and combined with the
         * call's key.
         */
        private val CHUNK_KEYS = intArrayOf(63, 90, 54, 17, 2, 51, 91)

        /**
         * Lookup indexed by the low byte of a stored string's first character; decrypt subtracts
         * the entry from both starting keys.
         */
        private val SEED_TABLE = intArrayOf(
            225, 89, 18, 120, 134, 152, 199, 59, 24, 250,
            53, 220, 131, 235, 195, 191, 58, 129, 112, 230,
            156, 178, 62, 7, 68, 66, 248, 226, 164, 175,
            15, 147, 104, 218, 14, 200, 214, 87, 117, 135,
            231, 168, 52, 44, 171, 42, 163, 30, 12, 94,
            67, 138, 88, 2, 204, 57, 125, 77, 23, 128,
            170, 219, 252, 172, 203, 237, 5, 151, 110, 211,
            98, 182, 39, 190, 160, 121, 64, 141, 241, 149,
            247, 126, 46, 82, 185, 162, 109, 193, 192, 10,
            38, 54, 43, 55, 119, 210, 31, 50, 224, 114,
            222, 251, 96, 70, 145, 85, 111, 243, 48, 179,
            213, 34, 47, 227, 63, 189, 127, 28, 216, 174,
            29, 69, 3, 205, 123, 221, 186, 239, 79, 113,
            17, 240, 19, 25, 244, 198, 143, 236, 61, 184,
            20, 75, 157, 215, 144, 148, 0, 60, 95, 101,
            206, 100, 71, 124, 35, 84, 76, 13, 40, 201,
            212, 21, 232, 49, 86, 106, 11, 1, 22, 246,
            177, 165, 176, 209, 187, 33, 65, 72, 108, 102,
            41, 132, 4, 154, 228, 180, 115, 223, 207, 99,
            238, 97, 173, 103, 233, 208, 159, 116, 107, 73,
            217, 166, 8, 81, 32, 249, 150, 93, 91, 140,
            83, 80, 56, 105, 45, 153, 122, 130, 161, 142,
            9, 146, 181, 37, 183, 253, 136, 155, 242, 188,
            74, 194, 229, 254, 36, 234, 133, 167, 197, 27,
            202, 158, 51, 245, 16, 26, 255, 6, 196, 137,
            139, 90, 78, 169, 92, 118
        )

        // Strings are kept encoded and decoded on first use.
        private val encryptedStrings = arrayOfNulls<String>(16)
        /**
         * Caches unmasked strings by the same index as encryptedStrings, so each slot is unmasked
         * at most once.
         */
        private val decryptedStrings = arrayOfNulls<String>(16)

        init {
            // The second call starts at the count returned by the first, so its chunks land in the
            // slots right after the first call's.
            val count = unpack("", 14, 16, 0)
            unpack("", 4, 69, count)
        }

        private val logger = Logger.getInstance(GuestConnectionHandler::class.java)

        @JvmField
        var timestamps: Array<out ActionTimestamp?>? = null

        // Splits a blob into length-prefixed chunks and stores each one unmasked.
        private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
            // Index of the next free slot in encryptedStrings; the updated value is returned so
            // calls can be chained.
            var count = start
            var length = firstLength
            var offset = 0
            if (data.isEmpty()) return count
            while (true) {
                // substring throws if a length prefix runs past the end of data.
                val chars = data.substring(offset, offset + length).toCharArray()
                for (i in chars.indices) {
                    // Only the low byte is changed, since both key and mask stay within 0..255.
                    chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
                }
                encryptedStrings[count++] = String(chars).intern()
                offset += length
                if (offset >= data.length) return count
                // After each chunk, one character holds the next chunk's length: with firstLength
                // 14, characters 0..13 form the first chunk and character 14 gives the next
                // length, whose chunk starts at 15.
                length = data[offset].code
                offset++
            }
        }

        private fun decrypt(id: Int, salt: Int, seed: Int): String {
            // Only the low 16 bits count, so any index of 16 or more falls outside the array and
            // yields an empty string.
            val index = (id xor seed xor 0xffffd7b3.toInt()) and 0xffff
            if (encryptedStrings.getOrNull(index) == null) return ""
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val shift = SEED_TABLE[chars[0].code and 0xff]
                val mixed = salt xor seed
                // Even positions start from the low byte of salt xor seed and odd positions from
                // the next byte, each less shift and wrapped into 0..255: a low byte of 5 with
                // shift 20 gives 241.
                var even = (mixed and 0xff) - shift
                if (even < 0) even += 256
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) odd += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        // The key is rotated right by 3 within 8 bits and mixed with the
                        // just-unmasked character: key 16 and character 65 give ((2 or 512) xor
                        // 65) and 255 = 67.
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // intern makes repeated results share one instance.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }

    val clientId = request.clientId
    val guestName = request.guestName
    private val lifetimeDefinition = LifetimeDefinition()
    /**
     * Holds the access decision; it completes once, from launchAcceptance's coroutine.
     */
    private val stateFuture = CompletableFuture<CompletionHandler>()
    /**
     * Completes with the wire chosen for the decision; every connect call returns a view of this
     * one future.
     */
    private val connectFuture = CompletableFuture<Pair<ICodeWithMeWire, CompletionHandler>>()
    private val pendingWires = arrayListOf<ICodeWithMeWire>()
    /**
     * Makes sure only the first connect call starts an access request.
     */
    private val started = AtomicBoolean()

    /**
     * First wire on a supported transport; cleared when the lifetime ends.
     */
    private var activeWire: ICodeWithMeWire? = null

    /** The host's answer to this client, once it is decided. */
    val answer: CompletionHandler? get() = stateFuture.getNow(null)

    init {
        // Completing the decision triggers pairing it with a wire.
        stateFuture.thenAccept { completeConnect(it) }
        lifetimeDefinition.onTermination {
            activeWire = null
            // Cancelling makes every pending connect result NotCreated.
            connectFuture.cancel(false)
        }
        // Any exceptional completion, including the cancellation above, ends the lifetime.
        connectFuture.handle { _, throwable ->
            if (throwable != null) lifetimeDefinition.terminate()
        }
    }

    fun close() {
        lifetimeDefinition.terminate()
    }

    private fun completeConnect(state: CompletionHandler) {
        // Returns early when the decision was already paired with a wire, since both connect and
        // the stateFuture callback may call this.
        if (connectFuture.isDone) return

        // Without a supported wire, the earliest queued wire of any transport is paired.
        val wire = activeWire ?: pendingWires.first()

        // toInt keeps only the low 32 bits of the Long.
        val seed = 19790890419481L.toInt()
        logger.debug(decrypt(318893310 - 23124, 318893310 - 25644, seed) + wire.id
                + decrypt(318893310 - 23123, 318893310 - 1875, seed) + clientId)
        connectFuture.complete(wire to state)
    }

    private fun requestAccess(connectionRequest: ConnectionRequest): CompletableFuture<CompletionHandler> {
        val manager = UnattendedHostManager.getInstance()
        // In unattended mode the host manager decides without asking anyone, and that future is
        // returned directly.
        if (manager.isUnattendedMode) {
            val future = UnattendedHostManager.getInstance().shouldAutomaticallyAcceptGuest(project, connectionRequest)

            val seed = 32600439768517L.toInt()
            logger.info(decrypt(-1637981790 - 20270, -1637981790 + 3169, seed) + clientId
                    + decrypt(-1637981790 - 20269, -1637981790 - 11632, seed) + future)
            return future
        }

        val userName = AccessHelper.getInstance(project).getDisplayName(connectionRequest.guestName)
        // Otherwise the host is asked through a notification tied to this handler's lifetime, so
        // closing the handler ends it.
        val notification = AccessNotification.showNewAccessNotification(
            project,
            lifetimeDefinition,
            connectionRequest.clientId,
            connectionRequest.description,
            userName
        )

        return notification.thenApply(ResultMapper.INSTANCE)
    }

    private fun launchAcceptance(connectionRequest: ConnectionRequest) {
        if (!started.compareAndSet(false, true)) return

        project.lifetime.launchLongBackground {
            // await suspends until the request future completes; its result becomes the decision.
            stateFuture.complete(requestAccess(connectionRequest).await())
        }
    }

    private fun isSupportedTransport(wire: ICodeWithMeWire): Boolean {
        // Wires on other transports are still queued but never become active.
        return when (wire.streamTransport) {
            is SocketStreamTransport -> true
            is QuicStreamTransport -> true
            else -> false
        }
    }

    fun connect(wire: ICodeWithMeWire, connectionRequest: ConnectionRequest): CompletableFuture<WireConnectStatus> {
        val seed = 30721001121505L.toInt()
        if (isSupportedTransport(wire)) {
            // Only the first supported wire becomes active; if the decision already exists it is
            // paired right away instead of waiting for the stateFuture callback.
            if (activeWire == null) {
                logger.debug(decrypt(899926620 + 26361, 899926620 + 33710, seed) + wire.id
                        + decrypt(899926620 + 26366, 899926620 + 28060, seed))
                activeWire = wire
                if (stateFuture.isDone) {
                    completeConnect(stateFuture.get())
                }
            }
        }

        // Every wire is queued, supported or not, under a lock on the list.
        synchronized(pendingWires) {
            pendingWires.add(wire)
        }

        logger.debug(decrypt(899926620 + 26364, 899926620 + 40822, seed) + wire.id
                + decrypt(899926620 + 26365, 899926620 + 27807, seed) + clientId)

        // Later calls do nothing, because started is already set.
        launchAcceptance(connectionRequest)

        // Each caller gets its own mapped view, so one decision yields OK for exactly one wire.
        return connectFuture
            .handle(WireStatusHandler(wire))
    }

    private class WireStatusHandler(val wire: ICodeWithMeWire): BiFunction<Pair<ICodeWithMeWire, CompletionHandler>?, Throwable?, WireConnectStatus> {
        override fun apply(statusPair: Pair<ICodeWithMeWire, CompletionHandler>?, throwable: Throwable?): WireConnectStatus {
            return if (throwable != null) WireConnectStatus.NotCreated else {
                // Identity comparison means a wire counts as connected only when it is the very
                // instance that was paired.
                if (statusPair?.first === wire) WireConnectStatus.OK else WireConnectStatus.NotCreated
            }
        }
    }
}
