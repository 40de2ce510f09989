// Stand-in for the host IDE platform: the event queue, here only its idle timer.
package com.intellij.ide

class IdeEventQueue private constructor() {
  @Volatile
  var idleSince: Long = System.currentTimeMillis()
    private set

  fun restartIdleTimer() {
    idleSince = System.currentTimeMillis()
  }

  companion object {
    private val instance = IdeEventQueue()

    @JvmStatic
    fun getInstance(): IdeEventQueue = instance
  }
}
