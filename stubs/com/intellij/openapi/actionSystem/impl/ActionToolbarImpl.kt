// Stand-in for the host IDE platform: an action toolbar and the place it shows in.
package com.intellij.openapi.actionSystem.impl

import javax.swing.JPanel

open class ActionToolbarImpl(val place: String) : JPanel()
