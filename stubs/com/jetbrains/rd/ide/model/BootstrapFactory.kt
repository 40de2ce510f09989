// Stand-in for the host IDE platform: links the plugin's call sites by their type: a boolean site answers false,
// a site returning a throwable hands back the one it is given first, any other reference site answers null and
// a void site does nothing.
package com.jetbrains.rd.ide.model

import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

object BootstrapFactory {
  @JvmStatic
  fun a(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val target = if (Throwable::class.java.isAssignableFrom(type.returnType()))
      MethodHandles.dropArguments(MethodHandles.identity(type.parameterType(0)), 1, type.parameterList().drop(1)).asType(type)
    else MethodHandles.empty(type)
    return ConstantCallSite(target)
  }
}
