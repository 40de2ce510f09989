// Stand-in for the host IDE platform: the registry of actions by id.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  fun registerAction(id: String, action: AnAction) {
    // A taken id is silently replaced here, whereas the platform's ActionManager reports the id as
    // already taken.
    actions[id] = action
  }

  fun unregisterAction(id: String) {
    actions.remove(id)
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
