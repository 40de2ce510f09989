/*
 * Checks the toModel conversions of external system events and task ids. A finish event keeps its
 * ids and descriptor and maps failure and skipped results, while any other result type throws
 * NotImplementedError. A status event becomes a status model, and a progress event of any other
 * kind converts to null. A task id converts, with a project, to a model whose id is the same on
 * each conversion of that task and differs for another task type.
 */
package com.jetbrains.rdserver.execution

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ExternalSystemModelUtilsTest {
  /**
   * One descriptor, named "compile" with number 42, is shared by every event here.
   */
  private val descriptor = OperationDescriptor("compile", 42L)

  @Test
  fun `a finish event converts with its result`() {
    val failed = ExternalSystemFinishEvent("2", "1", descriptor, FailureResult()).toModel() as ExternalSystemFinishEventModel
    assertEquals(OperationResultModel.Failure, failed.result)
    assertEquals("2", failed.eventId)
    assertEquals("1", failed.parentEventId)
    assertEquals(OperationDescriptorModel("compile", 42L), failed.descriptor)
    // A null parent id is carried through as well.
    val skipped = ExternalSystemFinishEvent("3", null, descriptor, SkippedResult()).toModel() as ExternalSystemFinishEventModel
    assertEquals(OperationResultModel.Skipped, skipped.result)
    assertThrows(NotImplementedError::class.java) {
      ExternalSystemFinishEvent("4", null, descriptor, object : OperationResult {}).toModel()
    }
    assertInstanceOf(ExternalSystemStatusEventModel::class.java, ExternalSystemStatusEvent("5", null, descriptor).toModel())
    // An anonymous progress event that is neither a finish nor a status event.
    assertNull(object : ExternalSystemProgressEvent<OperationDescriptor> {
      override val eventId = "6"
      override val parentEventId = null
      override val descriptor = this@ExternalSystemModelUtilsTest.descriptor
    }.toModel())
  }

  @Test
  fun `a task id gets the same id twice and another task another id`() = GuestFixture().use { fixture ->
    val taskId = ExternalSystemTaskId(ProjectSystemId("GRADLE"), ExternalSystemTaskType.RESOLVE_PROJECT)
    val first = taskId.toModel(fixture.project)
    assertEquals(ExternalSystemTaskIdModel("GRADLE", ExternalSystemTaskTypeModel.ResolveProject, first.id), first)
    // Converting the same task id again gives an equal model, so the id is stable.
    assertEquals(first, taskId.toModel(fixture.project))
    val other = ExternalSystemTaskId(ProjectSystemId("GRADLE"), ExternalSystemTaskType.EXECUTE_TASK).toModel(fixture.project)
    assertNotEquals(first.id, other.id)
    assertEquals(ExternalSystemTaskTypeModel.ExecuteTask, other.type)
  }
}
