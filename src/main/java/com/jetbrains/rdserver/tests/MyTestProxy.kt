package com.jetbrains.rdserver.tests

import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/** A test or suite as a guest's model knows it: by one stable id per proxy of the host. */
open class MyTestProxy(val id: Int)

private val proxyIds = ThreadSafeIdHolder()

/** The proxy for the guest's model; a run's root becomes a [MySmRootTestProxy]. */
internal fun SMTestProxy.toMyTestProxy(): MyTestProxy =
  if (this is SMTestProxy.SMRootTestProxy) MySmRootTestProxy(proxyIds.getId(this)) else MyTestProxy(proxyIds.getId(this))
