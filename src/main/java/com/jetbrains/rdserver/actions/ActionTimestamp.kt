package com.jetbrains.rdserver.actions

/** Marks when a guest's action ran, so that its results can be matched with it. */
class ActionTimestamp
