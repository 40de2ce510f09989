/*
 * Checks how external-system tasks run in the project reach guests. Each task appears in a guest's
 * externalSystemTasks map under a task-id model. Its start, status and finish events are forwarded
 * as models carrying ids, parent id, descriptor and result, and the entry is removed once the task
 * ends. The recording helper subscribes before any run, so its list shows the order in which ids
 * and events arrive.
 */
package com.jetbrains.rdserver.execution

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.*
import com.intellij.openapi.externalSystem.model.task.runTask
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ExternalSystemModelUtilsTest {
  /**
   * Shared descriptor; every forwarded event must carry the model built from it, "compile" with
   * 42.
   */
  private val descriptor = OperationDescriptor("compile", 42L)
  private val fixture = GuestFixture()

  /**
   * Every task uses the GRADLE system id; only the type varies.
   */
  private fun task(type: ExternalSystemTaskType) = ExternalSystemTaskId(ProjectSystemId("GRADLE"), type)

  /** What reaches [guest]'s models: each task's id, then each of its events as its kind, ids, descriptor and result. */
  private fun received(guest: GuestProjectSession) = mutableListOf<Any>().also { received ->
    guest.solution.externalSystemTasks.view(Lifetime.Eternal) { _, id, task ->
      received += id
      task.events.advise(Lifetime.Eternal) {
        // Events other than finish get null in the result slot, so every record has five entries.
        received += listOf(it::class.simpleName, it.eventId, it.parentEventId, it.descriptor, (it as? ExternalSystemFinishEventModel)?.result)
      }
    }
  }

  @Test
  fun `a task run in the project reaches each guest with its id and its events until it ends`() = fixture.use {
    val guests = listOf(fixture.guest(), fixture.guest("guest-2"))
    val received = guests.map { received(it) }
    runTask(fixture.project, task(ExternalSystemTaskType.RESOLVE_PROJECT),
      ExternalSystemStartEvent("1", null, descriptor), ExternalSystemStatusEvent("2", "1", descriptor),
      object : ExternalSystemProgressEvent<OperationDescriptor> {
        override val eventId = "3"
        override val parentEventId = null
        override val descriptor = this@ExternalSystemModelUtilsTest.descriptor
      },
      ExternalSystemFinishEvent("4", "1", descriptor, SuccessResult()))

    val id = received[0][0] as ExternalSystemTaskIdModel
    // The numeric id is taken from what arrived, since only the system and type are fixed by the
    // test.
    assertEquals(ExternalSystemTaskIdModel("GRADLE", ExternalSystemTaskTypeModel.ResolveProject, id.id), id)
    val model = OperationDescriptorModel("compile", 42L)
    val expected = listOf(id, listOf("ExternalSystemStartEventModel", "1", null, model, null),
      listOf("ExternalSystemStatusEventModel", "2", "1", model, null),
      listOf("ExternalSystemFinishEventModel", "4", "1", model, OperationResultModel.Success))
    // Both guests receive the same sequence.
    assertEquals(listOf(expected, expected), received)
    // Once the task ends, its entry is gone from every guest's map.
    assertTrue(guests.all { it.solution.externalSystemTasks.isEmpty() })
  }

  @Test
  fun `a task keeps its id from run to run, another task gets another, and each result reaches the guest`() = fixture.use {
    val received = received(fixture.guest())
    val resolve = task(ExternalSystemTaskType.RESOLVE_PROJECT)
    runTask(fixture.project, resolve, ExternalSystemFinishEvent("1", null, descriptor, FailureResult()))
    runTask(fixture.project, resolve, ExternalSystemFinishEvent("1", null, descriptor, SkippedResult()))
    // A task with no events still delivers its id.
    runTask(fixture.project, task(ExternalSystemTaskType.EXECUTE_TASK))
    // A result type the conversion does not recognize makes the run throw NotImplementedError.
    assertThrows(NotImplementedError::class.java) {
      runTask(fixture.project, resolve, ExternalSystemFinishEvent("2", null, descriptor, object : OperationResult {}))
    }
    val ids = received.filterIsInstance<ExternalSystemTaskIdModel>()
    // The same task id run twice maps to equal id models.
    assertEquals(ids[0], ids[1])
    assertNotEquals(ids[0].id, ids[2].id)
    assertEquals(ExternalSystemTaskTypeModel.ExecuteTask, ids[2].type)
    // Only the failure and skipped results are recorded; the throwing run adds no event record.
    assertEquals(listOf(OperationResultModel.Failure, OperationResultModel.Skipped), received.filterIsInstance<List<*>>().map { it[4] })
  }
}
