// Stand-in for the host IDE platform: a control of the UI automation model.
package com.jetbrains.ide.model.uiautomation

open class BeControl
