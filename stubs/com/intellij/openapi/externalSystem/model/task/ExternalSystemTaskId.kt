// Stand-in for the host IDE platform: a build-tool task and its kind.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.externalSystem.model.ProjectSystemId

enum class ExternalSystemTaskType { RESOLVE_PROJECT, REFRESH_TASKS_LIST, EXECUTE_TASK }

class ExternalSystemTaskId(val projectSystemId: ProjectSystemId, val type: ExternalSystemTaskType)
