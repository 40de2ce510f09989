// Stand-in for the host IDE platform: the protocol model a guest sends request batches on and gets responses from.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal

class RdAsyncDocumentModel(val protocol: IProtocol = IProtocol.dispatchThread) {
  val requests: ISignal<List<RdRequest>> = Signal()
  val responses: ISignal<List<RdResponse>> = Signal()
}
