// Stand-in for the host IDE platform: whether the application runs a distributed test; the stand-in never does.
package com.jetbrains.rd.platform.codeWithMe.tests

import com.intellij.openapi.application.Application

fun isDistributedTestMode(application: Application): Boolean = false
