// Stand-in for the host's protocol models: build-tool tasks and their progress events, as sent to a client.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

enum class ExternalSystemTaskTypeModel { ResolveProject, RefreshTasksList, ExecuteTask }

data class ExternalSystemTaskIdModel(val projectSystemId: String, val type: ExternalSystemTaskTypeModel, val id: Int)

data class OperationDescriptorModel(val displayName: String, val eventTime: Long)

enum class OperationResultModel { Success, Failure, Skipped }

abstract class ExternalSystemTaskExecutionEventModel(
  val eventId: String,
  val parentEventId: String?,
  val descriptor: OperationDescriptorModel
)

class ExternalSystemStartEventModel(eventId: String, parentEventId: String?, descriptor: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, descriptor)

class ExternalSystemStatusEventModel(eventId: String, parentEventId: String?, descriptor: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, descriptor)

class ExternalSystemFinishEventModel(
  val result: OperationResultModel,
  eventId: String,
  parentEventId: String?,
  descriptor: OperationDescriptorModel
) : ExternalSystemTaskExecutionEventModel(eventId, parentEventId, descriptor)

/** A build-tool task shown on a client: its progress events as they come. */
class ExternalSystemTaskModel {
  val events = Signal<ExternalSystemTaskExecutionEventModel>()
}
