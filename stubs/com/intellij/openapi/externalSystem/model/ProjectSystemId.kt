// Stand-in for the host IDE platform: the id of a build tool (an external system).
package com.intellij.openapi.externalSystem.model

class ProjectSystemId(val id: String)
