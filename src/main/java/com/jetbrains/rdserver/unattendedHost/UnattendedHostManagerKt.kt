/*
 * Builds a direct-connection link for a project and tells whether a client is the controller in
 * unattended mode. Text constants are kept in an encoded table that is filled once when the file's
 * class is initialized. decodeString decodes an entry when it is asked for and caches the result
 * by slot. remoteDevDirectLink waits briefly for the manager's connection address, then joins the
 * address, port, a single-use token, product data, project name, version and runtime build with
 * decoded separators. getJreBuild supplies the runtime part, taken from the running Java runtime
 * when running from sources and otherwise from a file in the plugin directory.
 */
@file:JvmName("UnattendedHostManagerKt")

package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.Project
import com.intellij.util.io.inputStream
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.guestconnect.ConnectionScopes
import java.time.Duration

// Per-position masks applied while unpacking the string blobs
private val STRING_MASKS = intArrayOf(103, 116, 7, 77, 99, 71, 22)

// Shift chosen by the first char of an encoded string
private val STRING_SHIFTS = intArrayOf(
    23, 110, 106, 44, 87, 202, 24, 14, 165, 154, 100, 250, 18, 29, 215, 148,
    206, 26, 232, 57, 139, 246, 255, 66, 30, 84, 213, 163, 199, 159, 212, 53,
    35, 207, 111, 198, 109, 145, 17, 248, 174, 133, 16, 103, 245, 78, 10, 160,
    222, 225, 22, 40, 237, 224, 60, 59, 11, 76, 210, 122, 19, 144, 201, 86,
    117, 33, 167, 140, 172, 157, 93, 85, 37, 228, 234, 70, 134, 125, 231, 191,
    193, 187, 4, 47, 220, 56, 69, 9, 223, 120, 194, 251, 136, 124, 158, 75,
    216, 151, 5, 169, 153, 149, 0, 186, 114, 132, 226, 205, 90, 6, 1, 82,
    200, 72, 115, 36, 107, 25, 180, 91, 126, 101, 50, 2, 102, 3, 67, 45,
    20, 241, 77, 121, 214, 64, 164, 188, 254, 55, 94, 152, 32, 54, 196, 173,
    129, 142, 116, 112, 155, 137, 131, 156, 168, 240, 73, 218, 63, 31, 99, 209,
    68, 182, 127, 74, 13, 166, 230, 12, 239, 252, 253, 61, 176, 227, 208, 105,
    249, 128, 95, 27, 211, 238, 147, 150, 118, 236, 119, 146, 161, 181, 92, 177,
    89, 113, 244, 15, 98, 108, 138, 178, 170, 43, 229, 203, 97, 189, 80, 123,
    28, 190, 217, 65, 185, 79, 58, 46, 104, 49, 247, 243, 195, 39, 130, 42,
    233, 41, 175, 235, 143, 135, 197, 71, 88, 52, 81, 21, 8, 96, 48, 38,
    183, 171, 219, 62, 179, 7, 204, 162, 141, 192, 83, 221, 34, 242, 184, 51
)

/**
 * Has twenty fixed slots, filled in the order unpack produces chunks; slots never filled stay
 * null, and decodeString returns an empty string for them.
 */
private val strings: Array<String?> = arrayOfNulls<String>(20).also { table ->
    var count = 0
    // A blob is a run of chunks: the first length is given, each later length is the char before its chunk
    fun unpack(blob: String, firstLength: Int, seed: Int) {
        if (blob.isEmpty()) return
        var length = firstLength
        // Starts at -1 so the increment gives 0 for the first chunk; later the increment steps
        // past the length char, e.g. with first length 3 the chunk is 0..2, the char at 3 gives
        // the next length, and the next chunk starts at 4.
        var offset = -1
        while (true) {
            offset++
            val chars = blob.substring(offset, offset + length).toCharArray()
            var position = 0
            if (chars.size <= 1) {
                chars[0] = (chars[0].code xor (seed xor STRING_MASKS[0])).toChar()
                position = 1
            }
            while (position < chars.size) {
                // The mask index wraps every seven chars, so position 9 uses STRING_MASKS[2],
                // combined with the blob's seed.
                chars[position] = (chars[position].code xor (seed xor STRING_MASKS[position % 7])).toChar()
                position++
            }
            // The storage order fixes which index decodeString must compute to reach a given
            // string.
            table[count++] = String(chars).intern()
            offset += length
            // Stops when no length char is left after the chunk just read.
            if (offset >= blob.length) break
            length = blob[offset].code
        }
    }
    unpack("", 24, 66)
    unpack("", 4, 19)
}

private val stringCache = arrayOfNulls<String>(20)

private fun decodeString(index: Int, seed: Int, key: Int): String {
    val slot = (index xor key xor 0xffff9b5c.toInt()) and 0xffff
    // A slot that is already cached is returned without decoding again.
    stringCache[slot]?.let { return it }
    val chars = strings.getOrNull(slot)?.toCharArray() ?: return ""
    // The low byte of the first encoded char picks a shift, which is subtracted from both starting
    // keys.
    val shift = STRING_SHIFTS[chars[0].code and 0xff]
    val mixed = seed xor key
    var evenKey = (mixed and 0xff) - shift
    // Wraps below-zero keys into 0..255; for example, a low byte of 10 with shift 23 gives -13,
    // which becomes 243.
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    // Each decoded char feeds the rolling key of its parity
    for (i in chars.indices) {
        if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by 3 within eight bits and mixes in the decoded char, so each
            // char depends on every earlier char of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
    }
    return String(chars).intern().also { stringCache[slot] = it }
}

fun getJreBuild(): String {
    val control = 93094955789795
    // For runtime version parts [17, 0, 2] this gives "1702", followed by the optional string.
    if (PluginManagerCore.isRunningFromSources()) {
        val vers = Runtime.version()
        return "${vers.version().joinToString("")}${vers.optional().get()}"
    } else {
        // Fails if no loaded plugin owns UnattendedHostManager; the message ends with that class
        // name.
        val plugin = PluginManager.getPluginByClass(UnattendedHostManager::class.java)
            ?: throw IllegalStateException(decodeString(-1539679290 - -23288, 1539679290 - 41423, control.toInt()) + UnattendedHostManager::class.java.name)
        val relativePath = decodeString(-1539679290 - -23286, -1539679290 - -11659, control.toInt())
        // The decoded relative path is resolved against the plugin directory, and the whole file
        // is read and decoded as UTF-8; use closes the stream.
        val res = plugin.pluginPath.resolve(relativePath)
        val inputStream = res.inputStream()
        val bytes = inputStream.use { it.readAllBytes() }
        return bytes.decodeToString()
    }
}

/**
 * Returns null when the manager is not direct-only or no address appears within the wait.
 */
fun Project.remoteDevDirectLink(): String? {
    val cont = 105657059691452
    val manager = UnattendedHostManager.getInstance()
    if (!manager.isConnectibleViaDirectOnly()) {
        return null
    }
    val token = UnattendedHostProjectService.getInstance(this).createOrGetSingleUseConnectionToken()
    val lt = Lifetime.eternal
    val timeout = Duration.ofMillis(500L)
    val start = System.nanoTime()
    var spins = 0L
    // Wait for the connection address: yield first, then sleep longer the longer it takes
    while (manager.remoteDevConnectionAddress == null) {
        if (!lt.isAlive) {
            break
        }
        // Caps the wait at 500 ms from start.
        if (System.nanoTime() - start > timeout.toNanos()) {
            break
        }
        // The first 100 polls only yield; after that each poll sleeps spins/100 ms, e.g. 2 ms at
        // spin 250.
        if (spins++ < 100) {
            Thread.yield()
        } else {
            Thread.sleep(spins / 100)
        }
    }
    // Reads the address again after the loop; if it is still null, the wait ran out.
    val (ip, port) = manager.remoteDevConnectionAddress ?: return null
    val projectName = ConnectionScopes.instance.current().name()
    val appInfo = ApplicationInfo.getInstance()
    val buildNumber = appInfo.build.toString()
    // Drops leading letters and hyphens, so "IU-233.1234" becomes "233.1234".
    val productVersion = buildNumber.dropWhile { sym -> sym.isLetter() || sym == '-' }
    val productCode = appInfo.build.productCode
    val bootRuntimeVersion : String = run {
        val version : String? = getJreBuild()
        if (version == null) {
            return@run ""
        }
        // Any exception from getJreBuild propagates out of remoteDevDirectLink.
        return@run decodeString(-864144510 + -58005, -864144510 + -49259, cont.toInt()) + version
    }
    val hostAddress = ip.hostAddress
    val portNumber = port.toInt()
    // The parts are appended in a fixed order, each after its decoded separator.
    return buildString {
        append(decodeString(-864144510 + -58004, 864275580 - 53470, cont.toInt()))
        append(hostAddress)
        append("")
        append(portNumber)
        append(decodeString(-864144510 + -58003, -864275580 - -52406, cont.toInt()))
        append(token)
        append(decodeString(-864144510 + -58002, 864144510 + 47818, cont.toInt()))
        append(productCode)
        append(decodeString(-864144510 + -58001, 864144510 + 52542, cont.toInt()))
        append(projectName)
        append(decodeString(-864144510 + -58000, -864144510 + -49859, cont.toInt()))
        append(productVersion)
        append(bootRuntimeVersion)
    }
}

fun ClientId.isControllerClientId(): Boolean {
    val hostManager = UnattendedHostManager.getInstance()
    // isControllerClientId is asked only when the host is in unattended mode.
    return hostManager.isUnattendedMode && hostManager.isControllerClientId(this)
}

fun isUnderControllerClientId(): Boolean
    = ClientId.current.isControllerClientId()
