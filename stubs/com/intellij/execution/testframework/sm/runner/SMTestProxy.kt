// Stand-in for the host IDE platform: a test or suite of a test run, and the run's root.
package com.intellij.execution.testframework.sm.runner

open class SMTestProxy(val name: String, val isSuite: Boolean, val locationUrl: String?, val metainfo: String? = null) {
  var duration: Long? = null

  class SMRootTestProxy : SMTestProxy("[root]", true, null)
}
