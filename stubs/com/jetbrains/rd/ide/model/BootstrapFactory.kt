// Stand-in for the host IDE platform: the bootstrap method that links the plugin's call sites. A site that
// returns a Throwable hands back the throwable it is given first; any other site answers false, null or nothing.
package com.jetbrains.rd.ide.model

import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

object BootstrapFactory {
  @JvmStatic
  fun a(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    if (!Throwable::class.java.isAssignableFrom(type.returnType())) return ConstantCallSite(MethodHandles.empty(type))
    val first = MethodHandles.identity(type.parameterType(0))
    return ConstantCallSite(MethodHandles.dropArguments(first, 1, type.parameterList().drop(1)).asType(type))
  }
}
