/*
 * Adapts test runner callbacks into TestsRunEventModel values fired on a guest's model. Events
 * that describe a node carry a parent node id and a TestNodeModel. Run-level events take a
 * MySmRootTestProxy. The rest carry a node id, an optional duration, or a list of texts whose
 * meaning depends on its position.
 */
package com.jetbrains.rdserver.tests

import com.intellij.openapi.util.Key
import com.jetbrains.codeWithMe.model.TestNodeModel
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.codeWithMe.model.TestsRunEventKind
import com.jetbrains.codeWithMe.model.TestsRunEventModel

// The runner's events as a guest's TestsRunContentModel takes them: each one an event about the proxy's id.

private fun TestsRunContentModel.fire(
  kind: TestsRunEventKind, proxy: MyTestProxy, nodeId: String? = null, duration: Int? = null, texts: List<String?> = emptyList()
) = events.fire(TestsRunEventModel(kind, proxy.id, nodeId, duration = duration, texts = texts))

// The four events that describe a node share one form.
private fun TestsRunContentModel.nodeEvent(kind: TestsRunEventKind) = {
  nodeId: String?, parentNodeId: String?, name: String, locationUrl: String?, isSuite: Boolean, metainfo: String?,
  encodedLocationUrl: String?, proxy: MyTestProxy ->
  events.fire(TestsRunEventModel(kind, proxy.id, nodeId, parentNodeId, TestNodeModel(name, locationUrl, isSuite, metainfo, encodedLocationUrl)))
}

/**
 * Each of these four getters builds a fresh lambda on every access. The caller invokes it with the
 * node's fields and the proxy, and it fires exactly one event of the named kind.
 */
internal val TestsRunContentModel.onSuiteTreeStarted get() = nodeEvent(TestsRunEventKind.SuiteTreeStarted)

internal val TestsRunContentModel.onSuiteTreeNodeAdded get() = nodeEvent(TestsRunEventKind.SuiteTreeNodeAdded)

internal val TestsRunContentModel.onSuiteStarted get() = nodeEvent(TestsRunEventKind.SuiteStarted)

/**
 * TestStarted uses the full node form, while TestFinished below uses the short form with a
 * duration.
 */
internal val TestsRunContentModel.onTestStarted get() = nodeEvent(TestsRunEventKind.TestStarted)

/**
 * The suite name travels as the single entry of texts.
 */
internal fun TestsRunContentModel.onSuiteTreeEnded(root: MySmRootTestProxy, suiteName: String) =
  fire(TestsRunEventKind.SuiteTreeEnded, root, texts = listOf(suiteName))

/**
 * This one and the next two carry only the root's id, with no node id, duration or texts.
 */
internal fun TestsRunContentModel.onBuildTreeEnded(root: MySmRootTestProxy) = fire(TestsRunEventKind.BuildTreeEnded, root)

internal fun TestsRunContentModel.onTestingStarted(root: MySmRootTestProxy) = fire(TestsRunEventKind.TestingStarted, root)

internal fun TestsRunContentModel.onTestingFinished(root: MySmRootTestProxy) = fire(TestsRunEventKind.TestingFinished, root)

/**
 * texts holds three entries in a fixed order: name, comment, location. Any of them may be null,
 * and nulls keep their places in the list.
 */
internal fun TestsRunContentModel.onRootPresentationAdded(root: MySmRootTestProxy, rootName: String?, comment: String?, rootLocation: String?) =
  fire(TestsRunEventKind.RootPresentationAdded, root, texts = listOf(rootName, comment, rootLocation))

/**
 * duration stays null when the caller has none; the node id goes in as fire's third parameter by
 * position.
 */
internal fun TestsRunContentModel.onTestFinished(duration: Int?, nodeId: String?, proxy: MyTestProxy) =
  fire(TestsRunEventKind.TestFinished, proxy, nodeId, duration)

/**
 * Failure and ignore events carry no message text, only the proxy id and the node id.
 */
internal fun TestsRunContentModel.onTestFailed(nodeId: String?, proxy: MyTestProxy) = fire(TestsRunEventKind.TestFailed, proxy, nodeId)

internal fun TestsRunContentModel.onTestIgnored(nodeId: String?, proxy: MyTestProxy) = fire(TestsRunEventKind.TestIgnored, proxy, nodeId)

internal fun TestsRunContentModel.onSuiteFinished(nodeId: String?, proxy: MyTestProxy) = fire(TestsRunEventKind.SuiteFinished, proxy, nodeId)

/**
 * The output type key is sent as its toString, as the second entry after the text.
 */
internal fun TestsRunContentModel.onTestOutput(text: String, outputType: Key<*>, proxy: MyTestProxy) =
  fire(TestsRunEventKind.TestOutput, proxy, texts = listOf(text, outputType.toString()))

/**
 * Uses the same two-entry texts as onTestOutput, under the UncapturedOutput kind.
 */
internal fun TestsRunContentModel.onUncapturedOutput(text: String, outputType: Key<*>, proxy: MyTestProxy) =
  fire(TestsRunEventKind.UncapturedOutput, proxy, texts = listOf(text, outputType.toString()))
