package com.jetbrains.rdserver.guestconnect

import com.intellij.codeWithMe.ui.AccessNotification
import java.util.function.Function

/** Turns the host user's answer on the access notification into the answer to the guest. */
class ResultMapper private constructor() : Function<AccessNotification.Answer?, CompletionHandler> {
  override fun apply(answer: AccessNotification.Answer?): CompletionHandler = when (answer) {
    AccessNotification.Answer.ACCEPTED -> CompletionHandler.ACCEPT
    AccessNotification.Answer.READ_ONLY -> CompletionHandler.ACCEPT_READ_ONLY
    AccessNotification.Answer.DECLINED, null -> CompletionHandler.DECLINE
  }

  companion object {
    @JvmField
    val INSTANCE = ResultMapper()
  }
}
