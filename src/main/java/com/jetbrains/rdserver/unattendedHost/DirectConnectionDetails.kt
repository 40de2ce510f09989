/*
 * Groups an address paired with an integer, a join token and a project into one value.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import java.net.InetAddress

/**
 * Equality, hashing and copy cover all three properties, including the project.
 */
data class DirectConnectionDetails(val address: Pair<InetAddress, Int>, val joinToken: String, val project: Project)
