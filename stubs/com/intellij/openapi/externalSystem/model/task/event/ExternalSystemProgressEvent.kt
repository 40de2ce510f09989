// Stand-in for the host IDE platform: the progress events of a build-tool task and their results.
package com.intellij.openapi.externalSystem.model.task.event

open class OperationDescriptor(val displayName: String, val eventTime: Long)

interface ExternalSystemProgressEvent<T : OperationDescriptor> {
  val eventId: String
  val parentEventId: String?
  val descriptor: T
}

class ExternalSystemStartEvent<T : OperationDescriptor>(
  override val eventId: String,
  override val parentEventId: String?,
  override val descriptor: T
) : ExternalSystemProgressEvent<T>

class ExternalSystemStatusEvent<T : OperationDescriptor>(
  override val eventId: String,
  override val parentEventId: String?,
  override val descriptor: T
) : ExternalSystemProgressEvent<T>

class ExternalSystemFinishEvent<T : OperationDescriptor>(
  override val eventId: String,
  override val parentEventId: String?,
  override val descriptor: T,
  val operationResult: OperationResult
) : ExternalSystemProgressEvent<T>

interface OperationResult

/**
 * Results carry no times or failures here; the platform's results hold start and end times and, on
 * failure, the failures.
 */
class SuccessResult : OperationResult

class FailureResult : OperationResult

class SkippedResult : OperationResult
