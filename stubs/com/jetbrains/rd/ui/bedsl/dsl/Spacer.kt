// Stand-in for the host IDE platform: the UI DSL's spacer.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSpacer

fun spacer(): BeControl = BeSpacer()
