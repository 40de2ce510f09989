package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

public class GuestFileEditorManager : LifetimedService(),
  ClientFileEditorManager {

    // Looks up the manager registered for a guest session, or all managers of a project.
    companion object {
        public fun getInstance(session: GuestProjectSession): GuestFileEditorManager =
          (session as ClientSession).getService(GuestFileEditorManager::class.java)

        public fun getAllInstances(project: Project): List<GuestFileEditorManager> =
          project.getServices(GuestFileEditorManager::class.java, false)
    }

}

// Caches the outcome of linking a call site or constant per cell and wraps linkage failures.
private class CallSiteLinkage(
    val value: Any?,
    val error: LinkageError?
) {
    fun get(): Any? {
        if (error != null) {
            throw error
        }
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<CallSiteLinkage?>(85)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
            // Only the first result stored in a cell is kept, and every caller gets that stored
            // one, so racing linkers all see the same outcome.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells[cell]
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                val result: Any? = bootstrap.invokeWithArguments(*arguments)
                if (result !is CallSite) {
                    throw ClassCastException()
                }
                // The third argument is the requested type, and the returned site's target must
                // match it exactly.
                if (result.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }
                return result
            } catch (error: Error) {
                throw error
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                // A constant bootstrap must take a Lookup first and at least two parameters.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) !== MethodHandles.Lookup::class.java)) {
                    throw BootstrapMethodError()
                }
                // The identity handle casts the result to the requested class, so a mismatch fails
                // here.
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
        }

        fun failure(ex: ReflectiveOperationException): LinkageError {
            return ex.cause as? LinkageError ?: run {
                // A field error outranks a method error, which outranks the access and
                // class-change errors.
                val result = (if (ex is IllegalAccessException) IllegalAccessError(ex.message) else IncompatibleClassChangeError(ex.message)).let {
                    if (ex is NoSuchMethodException) NoSuchMethodError(ex.message) else it
                }.let {
                    if (ex is NoSuchFieldException) NoSuchFieldError(ex.message) else it
                }
                result.initCause(ex.cause ?: ex)
                result
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(throwable: Throwable): RuntimeException {
            // The cast is erased, so any throwable is rethrown unwrapped, and the return type lets
            // callers write "throw pass(...)".
            throw throwable as T
        }
    }
}
