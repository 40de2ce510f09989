package com.jetbrains.rdserver.guestconnect

/** The host's answer to a guest who asks to join. */
enum class CompletionHandler { ACCEPT, ACCEPT_READ_ONLY, DECLINE }
