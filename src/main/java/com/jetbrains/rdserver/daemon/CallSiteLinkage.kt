/*
 * Caches method handles and linked call sites in 23 cells. Each cell holds either a value or the
 * LinkageError its linking raised. Callers link on a miss and store the outcome with keep, and get
 * then returns the value or rethrows that error on each use.
 */
package com.jetbrains.rdserver.daemon

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
internal class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
  fun get(): Any? = error?.let { throw it } ?: value

  companion object {
    val cells = AtomicReferenceArray<CallSiteLinkage>(23)

    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      // The first outcome stored for a cell wins. A racing caller's result is dropped, and both
      // get the stored entry.
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells[cell]
    }

    /**
     * The result is accepted only if it is a CallSite whose target type equals arguments[2]. Other
     * failures become BootstrapMethodError, while Errors pass through unchanged.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        if (made.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        return made
      } catch (error: Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
          throw BootstrapMethodError()
        }
        return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun failure(thrown: ReflectiveOperationException): LinkageError {
      if (thrown.cause is LinkageError) {
        return thrown.cause as LinkageError
      }
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) {
        error = IllegalAccessError(thrown.message)
      }
      if (thrown is NoSuchMethodException) {
        error = NoSuchMethodError(thrown.message)
      }
      if (thrown is NoSuchFieldException) {
        error = NoSuchFieldError(thrown.message)
      }
      error.initCause(thrown.cause ?: thrown)
      return error
    }

    /**
     * Rethrows thrown unchanged, checked or not, so the caller's own throw is never reached.
     */
    fun pass(thrown: Throwable): RuntimeException = throw thrown
  }
}
