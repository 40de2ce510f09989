package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rdserver.core.GuestProjectSession

/** Executes one kind of a guest's requests and hands its responses to [consumer]. */
interface BackendAsyncRequestDelegate<T : RdRequest> {
  suspend fun execute(session: GuestProjectSession, request: T, consumer: (RdResponse) -> Unit)
}
