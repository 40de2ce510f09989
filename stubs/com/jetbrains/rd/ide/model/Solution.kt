// Stand-in for the host IDE platform: the protocol model of the solution that a guest works in.
package com.jetbrains.rd.ide.model

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.rd.util.reactive.IProperty
import com.intellij.notification.Notification
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class Solution(
  val documentsOperationModel: DocumentsOperationModel = DocumentsOperationModel(),
  /** The guest's text editors bound on the host, by editor id, and the file id of its selected editor. */
  val editors: ViewableMap<Int, RdEditorModel> = ViewableMap(),
  val selectedFileId: IProperty<Int?> = Property(null),
  /** The guest's diff editors bound on the host, by file id. */
  val diffEditors: ViewableMap<Int, RdDiffEditorModel> = ViewableMap(),
  /** Set by the guest's client to follow another user; null to stop. */
  val followMe: IProperty<RdFollowMe?> = Property(null),
  val writeLockAcquired: ISignal<WriteLockInfo> = Signal(),
  val protocols: ViewableMap<String, Protocol> = ViewableMap(),
  val workspaces: ViewableMap<String, Protocol> = ViewableMap(),
  val parameterInfo: IProperty<RdParameterInfo?> = Property(null),
  /** Notifications shown on the guest's client. */
  val notifications: Signal<Notification> = Signal(),
  /** The test runs shown on the guest's client, by the id of their root. */
  val testRuns: ViewableMap<Int, TestsRunContentModel> = ViewableMap(),
  /** The build-tool tasks running in the project, shown on the guest's client, by their id. */
  val externalSystemTasks: ViewableMap<ExternalSystemTaskIdModel, ExternalSystemTaskModel> = ViewableMap(),
  /** The local-changes views the guest's client opens, by its own key. */
  val localChangesViews: ViewableMap<String, LocalChangesViewModel> = ViewableMap(),
  /** The connections the guest's client opens to forwarded ports, by connection id. */
  val forwardedConnections: ViewableMap<String, RdConnection> = ViewableMap()
)
