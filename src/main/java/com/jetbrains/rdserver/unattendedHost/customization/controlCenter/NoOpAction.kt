/*
 * A shared callback that does nothing when invoked, for any () -> Unit slot.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

internal object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
