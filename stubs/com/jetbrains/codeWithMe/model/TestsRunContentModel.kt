// Stand-in for the host's protocol: a test run's content as a client shows it; the run's events reach it in order.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal

class TestsRunContentModel {
  val events = Signal<TestsRunEventModel>()
}

enum class TestsRunEventKind {
  SuiteTreeStarted, SuiteTreeNodeAdded, SuiteTreeEnded, BuildTreeEnded, RootPresentationAdded, TestingStarted,
  SuiteStarted, TestStarted, TestFinished, TestFailed, TestIgnored, SuiteFinished, TestingFinished, TestOutput,
  UncapturedOutput
}

/** A test or suite as the run's tree shows it. */
data class TestNodeModel(
  val name: String,
  val locationUrl: String?,
  val isSuite: Boolean,
  val metainfo: String?,
  val encodedLocationUrl: String?
)

/** What happened to the proxy [proxyId], with what the event carries (a suite name, root texts or output). */
data class TestsRunEventModel(
  val kind: TestsRunEventKind,
  val proxyId: Int,
  val nodeId: String? = null,
  val parentNodeId: String? = null,
  val node: TestNodeModel? = null,
  val duration: Int? = null,
  val texts: List<String?> = emptyList()
)
