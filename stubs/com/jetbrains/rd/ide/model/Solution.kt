// Stand-in for the host IDE platform: the protocol model of the solution that a guest works in.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IProperty
import com.intellij.notification.Notification
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class Solution(
  val documentsOperationModel: DocumentsOperationModel = DocumentsOperationModel(),
  val writeLockAcquired: ISignal<WriteLockInfo> = Signal(),
  val parameterInfo: IProperty<RdParameterInfo?> = Property(null),
  /** Notifications shown on the guest's client. */
  val notifications: Signal<Notification> = Signal()
)
