// Stand-in for the host IDE platform: a protocol call the host answers with the handler it set.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime

class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  /** Calls the handler as the guest does and waits for its answer. */
  fun sync(request: TReq): TRes = Lifetime.using { checkNotNull(handler) { "no handler" }(it, request).result }
}
