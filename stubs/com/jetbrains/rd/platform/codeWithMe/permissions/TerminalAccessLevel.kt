// Stand-in for the host IDE platform: a guest's access level for this kind of work.
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.jetbrains.rd.actions.AccessLevelMarker

enum class TerminalAccessLevel : AccessLevelMarker { READONLY, FULL }
