// Stand-in for the host IDE platform: whether a guest may run an action.
package com.jetbrains.rd.ui.bindable

enum class ActionFilterResult { OK, FORBIDDEN }
