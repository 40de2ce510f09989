// Stand-in for the host IDE platform: walks over the protocol's UI models.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** This control and those inside it, depth first, that are of [type]. */
fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): List<T> =
  (listOf(this) + childControls().flatMap { it.descendantsOfType(type) }).filterIsInstance(type)

/** Calls [action] for each control of [type] in this one, now and when one is added while [lifetime] lives. */
fun <T : BeControl> BeControl.applyToLiveDescendantsOfType(type: Class<T>, lifetime: Lifetime, action: (T) -> Unit) {
  if (type.isInstance(this)) action(type.cast(this))
  adviseChildControls(lifetime) { it.applyToLiveDescendantsOfType(type, lifetime, action) }
}
