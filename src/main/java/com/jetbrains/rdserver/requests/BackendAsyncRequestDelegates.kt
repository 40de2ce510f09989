/*
 * Finds the handler for a guest request by matching the request against the type argument that
 * each registered delegate class declares on BackendAsyncRequestDelegate. The first match in
 * extension order wins.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdRequest
import java.lang.reflect.ParameterizedType

/** The delegates registered in the plugin descriptor, each for the request class it is declared with. */
object BackendAsyncRequestDelegates {
  val EP_NAME = ExtensionPointName<BackendAsyncRequestDelegate<*>>("com.jetbrains.rdserver.asyncRequestDelegate")

  /**
   * The unchecked cast relies on isInstance: a delegate matches only when its declared request
   * class accepts this request. requestClass looks only at the interfaces the delegate's own class
   * declares, and its first call throws when none of them is BackendAsyncRequestDelegate.
   */
  @Suppress("UNCHECKED_CAST")
  fun getDelegate(request: RdRequest): BackendAsyncRequestDelegate<RdRequest>? =
    EP_NAME.extensionList.firstOrNull { requestClass(it).isInstance(request) } as BackendAsyncRequestDelegate<RdRequest>?

  private fun requestClass(delegate: BackendAsyncRequestDelegate<*>): Class<*> =
    delegate.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
      .first { it.rawType == BackendAsyncRequestDelegate::class.java }.actualTypeArguments[0] as Class<*>
}

/**
 * A short label for a request: its class's simple name and its id, for example a class named
 * OpenFile with id 7 gives OpenFile#7.
 */
fun RdRequest.debugString(): String = "${javaClass.simpleName}#$id"
