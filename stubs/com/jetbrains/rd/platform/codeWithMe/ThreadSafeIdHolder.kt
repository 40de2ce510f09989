// Stand-in for the host IDE platform: hands out one stable id per object, from any thread.
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.openapi.components.Service
import java.util.WeakHashMap

@Service(Service.Level.PROJECT)
class ThreadSafeIdHolder {
  private val ids = WeakHashMap<Any, Int>()
  private var lastId = 0

  fun getId(obj: Any): Int = synchronized(ids) { ids.getOrPut(obj) { ++lastId } }
}
