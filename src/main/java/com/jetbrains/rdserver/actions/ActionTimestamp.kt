package com.jetbrains.rdserver.actions

/** When an action ran. */
class ActionTimestamp(val time: Long)
