/*
 * Forwards test-runner events from an SM test run to a TestsRunContentModel, which receives the
 * run's tree, states and output. Each callback wraps its model call in a lambda that converts
 * proxies with toMyTestProxy and posts it through doLaterWithClientId, so every model call runs
 * later on the EDT rather than on the thread that reported the event. Overloads without node ids
 * pass null ids to the full forms. The companion object holds a small string table that is decoded
 * on demand and used only in the trace message written for an invalid client id.
 */
package com.jetbrains.rdserver.tests

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.rd.platform.codeWithMe.tests.sm.SMTestFrameworkProtocolUtil

/**
 * Listener attached to an SM test run. host supplies the session whose client id tags each
 * scheduled model call, and testsRunContentModel receives every forwarded event.
 */
internal class BindWithModelListener(val host: BackendTestsContentHost, val testsRunContentModel: TestsRunContentModel): SMTRunnerEventsAdapter() {

  // Schedules the action on the EDT while the session's client id is the current one
  private fun doLaterWithClientId(action: () -> Unit) {
    // Passed to decryptString through toInt(), so only its low 32 bits take part in choosing and
    // decoding table entries.
    val stringKey = 72412516039605L
    val clientId = host.session.clientId
    // When no ClientIdService is available, the action is still scheduled, just without switching
    // the client id.
    val clientIdService = ClientIdService.tryGetInstance()
    if (clientIdService != null) {
      // Only a valid client id is installed. An invalid one is traced and replaced by null, so the
      // action is scheduled with no client id.
      val clientIdValue = if (clientIdService.isValid(clientId)) {
        clientId?.value
      } else {
        val clientIdLogger = ClientId.clientIdLogger
        // The message is built only when tracing is on, because building it decodes table strings
        // and captures a stack trace.
        if (clientIdLogger.isTraceEnabled) {
          clientIdLogger.trace(decryptString(-632543820 - 13739, -632543820 - 21244, stringKey.toInt()) + clientId +
                               decryptString(-632543820 - 13740, 632543820 + (-31219).toChar().code, stringKey.toInt()) +
                               Throwable().fillInStackTrace())
        }
        null
      }
      // The session's value is current only for the duration of the invokeLater call. Restoring
      // the saved value in finally leaves the calling thread as it was, even if scheduling throws.
      val oldRawClientId = clientIdService.clientIdValue
      try {
        clientIdService.clientIdValue = clientIdValue
        ApplicationManager.getApplication().invokeLater(action)
      } finally {
        clientIdService.clientIdValue = oldRawClientId
      }
    } else {
      ApplicationManager.getApplication().invokeLater(action)
    }
  }

  /**
   * May return null. It is called inside the deferred lambdas, so it reads locationUrl when the
   * action runs on the EDT, not when the event arrived.
   */
  private fun encodeProtocolLocationUrl(suite: SMTestProxy): String? {
    return SMTestFrameworkProtocolUtil.encodeLocationUrl(suite.locationUrl)
  }

  override fun onSuiteTreeStarted(suite: SMTestProxy?, nodeId: String?, parentNodeId: String?) {
    // A null suite is dropped without any model call. Note that name, metainfo and the other proxy
    // fields are read later, when the lambda runs, so they reflect the proxy's state at that
    // moment.
    suite ?: return
    doLaterWithClientId {
      testsRunContentModel.onSuiteTreeStarted(
        nodeId,
        parentNodeId,
        suite.name,
        suite.locationUrl,
        suite.isSuite,
        suite.metainfo,
        encodeProtocolLocationUrl(suite),
        suite.toMyTestProxy()
      )
    }
  }

  override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?, isSuite: Boolean, nodeId: String?, parentNodeId: String?) {
    testProxy ?: return
    doLaterWithClientId {
      testsRunContentModel.onSuiteTreeNodeAdded(
        nodeId,
        parentNodeId,
        testProxy.name,
        testProxy.locationUrl,
        isSuite,
        testProxy.metainfo,
        encodeProtocolLocationUrl(testProxy),
        testProxy.toMyTestProxy()
      )
    }
  }

  /**
   * The cast requires toMyTestProxy to return a MySmRootTestProxy for a root. Otherwise a
   * ClassCastException is thrown on the EDT, not in this callback.
   */
  override fun onSuiteTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy, suiteName: String) {
    doLaterWithClientId {
      testsRunContentModel.onSuiteTreeEnded(
        rootProxy.toMyTestProxy() as MySmRootTestProxy,
        suiteName
      )
    }
  }

  override fun onBuildTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy) {
    doLaterWithClientId {
      testsRunContentModel.onBuildTreeEnded(
        rootProxy.toMyTestProxy() as MySmRootTestProxy
      )
    }
  }

  override fun onRootPresentationAdded(
    testsRoot: SMTestProxy.SMRootTestProxy,
    rootName: String?,
    comment: String?,
    rootLocation: String?
  ) {
    doLaterWithClientId {
      testsRunContentModel.onRootPresentationAdded(
        testsRoot.toMyTestProxy() as MySmRootTestProxy,
        rootName,
        comment,
        rootLocation
      )
    }
  }

  override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {
    doLaterWithClientId {
      testsRunContentModel.onTestingStarted(
        testsRoot.toMyTestProxy() as MySmRootTestProxy
      )
    }
  }

  override fun onSuiteStarted(suite: SMTestProxy, nodeId: String?, parentNodeId: String?) {
    doLaterWithClientId {
      testsRunContentModel.onSuiteStarted(
        nodeId,
        parentNodeId,
        suite.name,
        suite.locationUrl,
        suite.isSuite,
        suite.metainfo,
        encodeProtocolLocationUrl(suite),
        suite.toMyTestProxy()
      )
    }
  }

  /**
   * With no node ids available, the model gets null for both nodeId and parentNodeId.
   */
  override fun onSuiteStarted(suite: SMTestProxy) {
    onSuiteStarted(suite, null, null)
  }

  override fun onTestStarted(test: SMTestProxy, nodeId: String?, parentNodeId: String?) {
    doLaterWithClientId {
      testsRunContentModel.onTestStarted(
        nodeId,
        parentNodeId,
        test.name,
        test.locationUrl,
        test.isSuite,
        test.metainfo,
        encodeProtocolLocationUrl(test),
        test.toMyTestProxy()
      )
    }
  }

  override fun onTestStarted(test: SMTestProxy) {
    onTestStarted(test, null, null)
  }

  /**
   * The duration is narrowed with toInt, and a null duration stays null. It is read when the
   * action runs, so a later update to the proxy is what gets sent.
   */
  override fun onTestFinished(test: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      testsRunContentModel.onTestFinished(
        test.duration?.toInt(),
        nodeId,
        test.toMyTestProxy()
      )
    }
  }

  override fun onTestFinished(test: SMTestProxy) {
    onTestFinished(test, null)
  }

  override fun onTestFailed(test: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      testsRunContentModel.onTestFailed(
        nodeId,
        test.toMyTestProxy()
      )
    }
  }

  override fun onTestFailed(test: SMTestProxy) {
    onTestFailed(test, null)
  }

  override fun onTestIgnored(test: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      testsRunContentModel.onTestIgnored(
        nodeId,
        test.toMyTestProxy()
      )
    }
  }

  override fun onTestIgnored(test: SMTestProxy) {
    onTestIgnored(test, null)
  }

  override fun onSuiteFinished(suite: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      testsRunContentModel.onSuiteFinished(
        nodeId,
        suite.toMyTestProxy()
      )
    }
  }

  override fun onSuiteFinished(suite: SMTestProxy) {
    onSuiteFinished(suite, null)
  }

  override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {
    doLaterWithClientId {
      testsRunContentModel.onTestingFinished(
        testsRoot.toMyTestProxy() as MySmRootTestProxy
      )
    }
  }

  /**
   * Only the event's text and output type reach the model; the event object itself is not passed
   * on.
   */
  override fun onTestOutput(proxy: SMTestProxy, event: TestOutputEvent) {
    doLaterWithClientId {
      testsRunContentModel.onTestOutput(
        event.text,
        event.outputType,
        proxy.toMyTestProxy()
      )
    }
  }

  override fun onUncapturedOutput(proxy: SMTestProxy, text: String, type: Key<*>) {
    doLaterWithClientId {
      testsRunContentModel.onUncapturedOutput(
        text,
        type,
        proxy.toMyTestProxy()
      )
    }
  }

  companion object {
    /**
     * Sixteen encoded entries, filled once by the init block below and indexed by decryptString.
     */
    private val encodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(16)
      // The first call returns how many entries it wrote, and the second appends after them, so
      // the two packed sources share one array without overlap.
      val count = unpackStrings("", 17, 28, strings, 0)
      unpackStrings("", 4, 75, strings, count)
      encodedStrings = strings
    }

    /**
     * A cache with the same 16 slots as encodedStrings, holding each entry once it has been
     * decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(16)

    // Splits a packed literal into length-prefixed entries and unmasks each of them
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      if (packed.isEmpty()) return count
      var offset = 0
      var length = firstLength
      while (true) {
        // The first entry's length comes from firstLength. Each later entry is preceded by one
        // char whose code is its length. With firstLength 3 and a 6-char packed string whose
        // fourth char has code 2, entries are chars 0..2 and 4..5, and then offset 6 ends the
        // loop.
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // The mask repeats every 7 chars. For example, index 9 gives 9 % 7 = 2, so that char is
          // xored with key xor 41.
          val mask = when (index % 7) {
            0 -> 71
            1 -> 88
            2 -> 41
            3 -> 108
            4 -> 123
            5 -> 73
            else -> 57
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Entries are interned and written sequentially from start, so the caller must size the
        // array for every entry in both calls.
        into[count++] = String(chars).intern()
        offset += length
        // The loop ends only when offset reaches the end of packed. The returned count is where
        // the next call should start.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The 16-bit slot must land in 0..15, or the array access throws. Callers therefore pass
      // index values that xor with key and 0x4bbc into that range.
      val slot = (index xor key xor 0x4bbc) and 0xffff
      if (decodedStrings[slot] == null) {
        // A missing entry yields the empty string and is not cached, so it is looked up again on
        // every call.
        val chars = (encodedStrings[slot] ?: return "").toCharArray()
        // The starting shift comes from a fixed 256-way table, selected by the low byte of the
        // entry's first char.
        val shift = when (chars[0].code and 0xff) {
          0 -> 232; 1 -> 56; 2 -> 0; 3 -> 146; 4 -> 19; 5 -> 125; 6 -> 185; 7 -> 30
          8 -> 34; 9 -> 70; 10 -> 75; 11 -> 155; 12 -> 165; 13 -> 144; 14 -> 201; 15 -> 81
          16 -> 202; 17 -> 74; 18 -> 154; 19 -> 216; 20 -> 114; 21 -> 207; 22 -> 175; 23 -> 189
          24 -> 43; 25 -> 177; 26 -> 132; 27 -> 46; 28 -> 147; 29 -> 215; 30 -> 140; 31 -> 108
          32 -> 168; 33 -> 139; 34 -> 186; 35 -> 242; 36 -> 231; 37 -> 29; 38 -> 82; 39 -> 226
          40 -> 217; 41 -> 123; 42 -> 208; 43 -> 93; 44 -> 103; 45 -> 77; 46 -> 251; 47 -> 55
          48 -> 213; 49 -> 8; 50 -> 49; 51 -> 22; 52 -> 145; 53 -> 122; 54 -> 255; 55 -> 64
          56 -> 104; 57 -> 162; 58 -> 239; 59 -> 120; 60 -> 17; 61 -> 141; 62 -> 252; 63 -> 105
          64 -> 113; 65 -> 18; 66 -> 237; 67 -> 33; 68 -> 229; 69 -> 66; 70 -> 38; 71 -> 182
          72 -> 142; 73 -> 54; 74 -> 62; 75 -> 44; 76 -> 225; 77 -> 238; 78 -> 118; 79 -> 130
          80 -> 101; 81 -> 181; 82 -> 21; 83 -> 136; 84 -> 164; 85 -> 60; 86 -> 151; 87 -> 250
          88 -> 42; 89 -> 102; 90 -> 148; 91 -> 83; 92 -> 110; 93 -> 73; 94 -> 79; 95 -> 84
          96 -> 97; 97 -> 87; 98 -> 61; 99 -> 133; 100 -> 107; 101 -> 15; 102 -> 35; 103 -> 158
          104 -> 198; 105 -> 14; 106 -> 245; 107 -> 172; 108 -> 220; 109 -> 71; 110 -> 149; 111 -> 224
          112 -> 240; 113 -> 115; 114 -> 48; 115 -> 195; 116 -> 193; 117 -> 212; 118 -> 190; 119 -> 28
          120 -> 63; 121 -> 121; 122 -> 163; 123 -> 184; 124 -> 159; 125 -> 222; 126 -> 214; 127 -> 68
          128 -> 109; 129 -> 69; 130 -> 4; 131 -> 230; 132 -> 85; 133 -> 10; 134 -> 106; 135 -> 25
          136 -> 65; 137 -> 203; 138 -> 112; 139 -> 179; 140 -> 6; 141 -> 45; 142 -> 99; 143 -> 80
          144 -> 218; 145 -> 235; 146 -> 23; 147 -> 2; 148 -> 116; 149 -> 3; 150 -> 11; 151 -> 205
          152 -> 228; 153 -> 88; 154 -> 50; 155 -> 200; 156 -> 76; 157 -> 117; 158 -> 243; 159 -> 98
          160 -> 67; 161 -> 1; 162 -> 253; 163 -> 39; 164 -> 197; 165 -> 166; 166 -> 129; 167 -> 209
          168 -> 178; 169 -> 126; 170 -> 95; 171 -> 12; 172 -> 174; 173 -> 41; 174 -> 53; 175 -> 16
          176 -> 196; 177 -> 234; 178 -> 206; 179 -> 233; 180 -> 91; 181 -> 7; 182 -> 241; 183 -> 176
          184 -> 244; 185 -> 36; 186 -> 89; 187 -> 150; 188 -> 86; 189 -> 58; 190 -> 131; 191 -> 124
          192 -> 57; 193 -> 5; 194 -> 52; 195 -> 143; 196 -> 111; 197 -> 100; 198 -> 127; 199 -> 210
          200 -> 31; 201 -> 183; 202 -> 119; 203 -> 169; 204 -> 26; 205 -> 246; 206 -> 187; 207 -> 135
          208 -> 170; 209 -> 13; 210 -> 134; 211 -> 192; 212 -> 171; 213 -> 128; 214 -> 221; 215 -> 191
          216 -> 157; 217 -> 24; 218 -> 254; 219 -> 32; 220 -> 138; 221 -> 94; 222 -> 219; 223 -> 51
          224 -> 227; 225 -> 180; 226 -> 160; 227 -> 204; 228 -> 78; 229 -> 47; 230 -> 90; 231 -> 37
          232 -> 40; 233 -> 153; 234 -> 167; 235 -> 223; 236 -> 27; 237 -> 9; 238 -> 194; 239 -> 161
          240 -> 96; 241 -> 59; 242 -> 156; 243 -> 20; 244 -> 92; 245 -> 137; 246 -> 236; 247 -> 211
          248 -> 72; 249 -> 188; 250 -> 199; 251 -> 173; 252 -> 247; 253 -> 248; 254 -> 152; else -> 249
        }
        // Even positions start from the low byte of seed xor key, and odd positions from its
        // second byte, each reduced by shift and wrapped into 0..255. For example, a low byte of
        // 10 with shift 30 gives -20, which becomes 236.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each char is xored with the running key for its parity. That key is then rotated right
        // by 3 within 8 bits and mixed with the decoded char, so every char depends on all earlier
        // chars of the same parity and decoding must run left to right. For example, key 1 rotates
        // to 32 before the xor.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning and caching mean each slot is decoded at most once. Later calls return the
        // same instance, whatever seed they pass.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
