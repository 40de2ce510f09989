// Stand-in for the host IDE platform: a project's lifetime, ended when the project is disposed.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime

private val PROJECT_LIFETIME = Key<Lifetime>("project.lifetime")

val Project.lifetime: Lifetime
  get() = synchronized(this) { getUserData(PROJECT_LIFETIME) ?: createLifetime().also { putUserData(PROJECT_LIFETIME, it) } }
