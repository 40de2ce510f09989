/*
 * Pumps bytes from a forwarded socket into an RdConnection until the lifetime ends, the connection
 * is marked closed or its host read side reports EOF. The instance is a no-argument function whose
 * invoke runs one blocking read loop. Each read of up to 4096 bytes is trimmed and fired on
 * sendToClient, and every exception caught in the loop ends it and falls through to closeSocket.
 * Log texts come from encoded slots in the companion, unpacked once in its init and decoded on
 * first use with a per-slot cache.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException

internal class MonitorConnectionLambda(
    private val threadName: String,
    private val lt: Lifetime,
    private val rdConnection: RdConnection,
    private val connectionId: String,
    private val socket: Socket
) : () -> Unit {
    override fun invoke() {
        BackendPortForwardingModelHost.LOG.debug {
            decryptString(1436624785, -1436615230, STRING_KEY) + threadName +
                decryptString(1436624784, -1436641571, STRING_KEY)
        }
        // The three conditions are checked only between reads, so a read that is already blocked
        // is not cut short by them; the loop then ends only on data, EOF, a timeout or a socket
        // error.
        while (lt.isAlive && rdConnection.closed.value == false && rdConnection.hostSocketReadEOF.value == false) {
            try {
                BackendPortForwardingModelHost.LOG.trace { decryptString(1436624787, -1436633287, STRING_KEY) + connectionId }
                // A fresh array on each pass means an array already handed to sendToClient is
                // never overwritten by a later read.
                var buffer = ByteArray(4096)
                // Blocks until data arrives, EOF is reached or the socket's soTimeout elapses; the
                // returned count is at most 4096.
                val n = socket.getInputStream().read(buffer)

                if (n == -1) {
                    BackendPortForwardingModelHost.LOG.debug { decryptString(1436624786, -1436623529, STRING_KEY) + connectionId }
                    // EOF while trying to read from socket, nothing more to read
                    break
                } else if (n == 0) {
                    // Shouldn't get here, but if we do, it's an error.
                    BackendPortForwardingModelHost.LOG.error(decryptString(1436624789, 1436616498, STRING_KEY) + connectionId)
                    break
                } else {
                    // Trims the array so that only bytes actually read are sent: a 100-byte read
                    // yields a 100-byte copy, while a full 4096-byte read is sent without copying.
                    if (n < buffer.size) {
                        buffer = buffer.copyOf(n)
                    }

                    BackendPortForwardingModelHost.LOG.trace {
                        decryptString(1436624788, 1436619868, STRING_KEY) + buffer.size +
                            decryptString(1436624791, -1436630574, STRING_KEY) + connectionId
                    }
                    rdConnection.sendToClient.fire(buffer)
                }
            } catch (e: SocketTimeoutException) {
                // With a nonzero soTimeout, an idle socket ends the loop here instead of being
                // retried.
                BackendPortForwardingModelHost.LOG.debug {
                    decryptString(1436624790, 1436640399, STRING_KEY) + socket.soTimeout +
                        decryptString(1436624793, -1436642360, STRING_KEY) + connectionId
                }
                break
            } catch (e: SocketException) {
                // SocketException is caught before IOException, its supertype, so it gets its own
                // message; a null message is replaced by a fixed text.
                val message = e.message ?: decryptString(1436624792, -1436641038, STRING_KEY)
                BackendPortForwardingModelHost.LOG.warn(
                    decryptString(1436624795, 1436644662, STRING_KEY) + e.javaClass +
                        decryptString(1436624794, 1436624372, STRING_KEY) + message +
                        decryptString(1436624797, -1436621938, STRING_KEY) + connectionId
                )
                break
            } catch (e: IOException) {
                BackendPortForwardingModelHost.LOG.warn(decryptString(1436624796, -1436637864, STRING_KEY) + connectionId, e)
                break
            } catch (e: Throwable) {
                // Catching Throwable means any other failure, including one thrown by fire, still
                // breaks out to closeSocket below.
                BackendPortForwardingModelHost.LOG.warn(decryptString(1436624799, 1436645841, STRING_KEY) + connectionId, e)
                break
            }
        }
        // Reached after every break, so the socket is closed however the loop ended.
        rdConnection.closeSocket()
        BackendPortForwardingModelHost.LOG.debug {
            decryptString(1436624798, 1436641959, STRING_KEY) + threadName +
                decryptString(1436624769, 1436629757, STRING_KEY)
        }
    }

    private companion object {
        /**
         * XORed into both the slot and the seed that decryptString receives.
         */
        private const val STRING_KEY = 1436615903

        // Per-position XOR values used when unpacking the encoded string blocks
        private val blockCharKeys = intArrayOf(85, 123, 106, 35, 109, 82, 18)

        // Offset table selected by the low byte of an encoded string's first char
        private val selectorOffsets = intArrayOf(
            10, 190, 165, 1, 46, 22, 9, 206, 101, 20,
            159, 231, 104, 184, 155, 234, 149, 48, 224, 202,
            129, 3, 102, 116, 43, 146, 199, 255, 62, 24,
            162, 237, 215, 139, 57, 198, 111, 97, 58, 82,
            166, 228, 173, 88, 177, 40, 38, 222, 2, 230,
            107, 186, 161, 21, 179, 83, 128, 216, 205, 154,
            55, 54, 87, 79, 210, 151, 150, 93, 124, 251,
            247, 119, 192, 16, 249, 147, 123, 246, 72, 30,
            157, 241, 80, 112, 193, 232, 145, 64, 0, 89,
            239, 189, 225, 4, 213, 217, 70, 203, 242, 178,
            240, 23, 33, 29, 133, 175, 35, 86, 243, 211,
            94, 52, 196, 17, 110, 204, 244, 92, 27, 45,
            214, 201, 236, 47, 207, 187, 34, 6, 254, 103,
            69, 68, 109, 160, 31, 63, 135, 14, 253, 197,
            91, 44, 78, 229, 163, 115, 37, 60, 121, 132,
            134, 188, 238, 32, 11, 141, 191, 5, 113, 171,
            152, 131, 138, 158, 74, 181, 164, 144, 168, 172,
            208, 117, 73, 90, 212, 170, 8, 126, 28, 143,
            7, 108, 182, 77, 125, 185, 245, 76, 59, 49,
            142, 180, 176, 100, 85, 56, 66, 39, 148, 200,
            223, 51, 167, 127, 26, 50, 195, 130, 122, 19,
            226, 75, 96, 84, 227, 105, 71, 218, 53, 114,
            140, 36, 248, 67, 136, 15, 194, 169, 120, 221,
            209, 61, 81, 106, 235, 42, 25, 252, 12, 183,
            233, 99, 65, 156, 174, 118, 219, 250, 95, 220,
            41, 153, 18, 98, 13, 137
        )

        /**
         * Filled once by init with unpacked but still encoded segments; decodedStrings caches the
         * decoded text per index, so each slot is decoded at most once.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(17)
            var count = 0
            // Two packed blocks of length-prefixed segments, each with its own key
            for ((data, blockKey) in listOf("" to 38, "" to 76)) {
                // The first segment has a fixed length of 8; each later segment takes its length
                // from the char that follows the previous segment, which the pos++ at the top then
                // skips.
                var length = 8
                var pos = -1
                while (true) {
                    pos++
                    if (data.isEmpty()) break
                    val chars = data.substring(pos, pos + length).toCharArray()
                    for (j in chars.indices) {
                        // Each char is XORed with the block key and with a per-position value that
                        // cycles through the seven blockCharKeys.
                        chars[j] = (chars[j].code xor (blockKey xor blockCharKeys[j % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    pos += length
                    if (pos >= data.length) {
                        break
                    }
                    length = data[pos].code
                }
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(17)
        }

        fun decryptString(slot: Int, seed: Int, key: Int): String {
            // Maps the slot to an index into encodedStrings, keeping only the low 16 bits.
            val index = (slot xor key xor 0x234e) and 0xffff
            // An index outside the 17 slots, or a slot left unset, returns an empty string instead
            // of throwing.
            if (encodedStrings.getOrNull(index) == null) return ""
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            // The low byte of the first encoded char picks an offset, which is subtracted from
            // both starting keys.
            val offset = selectorOffsets[chars[0].code and 0xff]
            val mixed = seed xor key
            // The subtraction wraps modulo 256: a low byte of 5 with an offset of 20 gives -15,
            // which is raised to 241.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd key starts from bits 8 to 15 of mixed.
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // Even and odd positions keep separate running keys. After each char, the key
                    // is rotated right by 3 within 8 bits and XORed with the decoded char; a key
                    // of 1, for example, rotates to 32 before that XOR. Each char therefore
                    // depends on the earlier chars of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Caching lets later log calls return the interned string without running the loop
            // again.
            decodedStrings[index] = result
            return result
        }
    }
}
