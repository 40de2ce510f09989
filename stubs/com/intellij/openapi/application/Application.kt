// Stand-in for the host IDE platform: the application, its one dispatch thread, write actions and listeners.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.ServiceDescriptor
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    @JvmStatic fun any(): ModalityState = ModalityState("ANY")
    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
  }
}

interface ApplicationListener {
  fun beforeWriteActionStart(action: Any) {}
  fun writeActionStarted(action: Any) {}
  fun writeActionFinished(action: Any) {}
}

class Application internal constructor() : ComponentManagerImpl(ServiceLevel.APP) {
  @Volatile
  private var dispatchThread: Thread? = null
  private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "AWT-EventQueue-stand-in").also { it.isDaemon = true; dispatchThread = it }
  }
  private val listeners = CopyOnWriteArrayList<ApplicationListener>()

  var unitTestMode: Boolean = System.getProperty("idea.is.unit.test").toBoolean()
  fun isUnitTestMode(): Boolean = unitTestMode
  /**
   * This stub always returns true, even when a display is present; the platform reports whether
   * the JVM really runs headless.
   */
  fun isHeadlessEnvironment(): Boolean = true
  fun isEAP(): Boolean = false
  fun isInternal(): Boolean = System.getProperty("idea.is.internal").toBoolean()
  val isDispatchThread: Boolean get() = Thread.currentThread() === dispatchThread

  /** Runs [runnable] later on the dispatch thread, under the client id that was current when it was queued. */
  @JvmOverloads
  fun invokeLater(runnable: Runnable, state: ModalityState = ModalityState.NON_MODAL) {
    val clientId = ClientId.currentOrNull
    // The modality state is ignored in this stub, so runnables run in queue order; the platform
    // holds back a non-modal runnable while a modal dialog is open.
    dispatcher.execute {
      try {
        ClientId.withClientId(clientId) { runnable.run() }
      }
      catch (t: Throwable) {
        t.printStackTrace()
      }
    }
  }

  fun invokeLater(runnable: () -> Unit) = invokeLater(Runnable(runnable))

  @JvmOverloads
  fun invokeAndWait(runnable: Runnable, state: ModalityState = ModalityState.NON_MODAL) {
    if (isDispatchThread) return runnable.run()
    val clientId = ClientId.currentOrNull
    try {
      CompletableFuture.runAsync({ ClientId.withClientId(clientId) { runnable.run() } }, dispatcher).get()
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  fun invokeAndWait(runnable: () -> Unit) = invokeAndWait(Runnable(runnable))

  fun assertIsDispatchThread() {
    check(isDispatchThread) { "Access is allowed from the dispatch thread only; current: ${Thread.currentThread().name}" }
  }

  fun addApplicationListener(listener: ApplicationListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }

  /**
   * Here a write action takes no lock and may run on any thread; the platform requires the
   * dispatch thread and keeps read actions out while it runs.
   */
  fun <T> runWriteAction(action: Computable<T>): T {
    listeners.forEach { it.beforeWriteActionStart(action) }
    listeners.forEach { it.writeActionStarted(action) }
    try {
      return action.compute()
    }
    finally {
      listeners.forEach { it.writeActionFinished(action) }
    }
  }

  fun runWriteAction(action: Runnable) = runWriteAction(Computable { action.run() })

  fun <T> runReadAction(action: Computable<T>): T = action.compute()

  override fun toString() = "Application"
}

object ApplicationManager {
  /** Services declared by the loaded plugin descriptors. */
  val serviceDescriptors = CopyOnWriteArrayList<ServiceDescriptor>()

  @Volatile
  private var application: Application? = null

  /** Starts the stand-in application once; later calls hand back the same one. */
  @JvmStatic
  @Synchronized
  fun getApplication(): Application = application ?: Application().also { application = it }
}

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable(action))

fun <T> runReadAction(action: () -> T): T = action()

fun invokeLater(runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)
