/*
 * Tests which ToolWindowExtractorMode the platform picks when a client activates a tool window on
 * the backend. mode activates a window under a given client id, by default the guest's. The tests
 * then change one input each: a registry value, extensions of three extension points, or the
 * unattended host's controller. tearDown undoes each of these before closing the fixture, since
 * the registry, the extension areas and UnattendedHostManager outlive one test.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendToolWindowModeProviderTest {
  private val fixture = GuestFixture()
  /**
   * The guest joins while the test instance is built, and JUnit builds one instance per test
   * method, so every test starts with this one guest.
   */
  private val guest = fixture.guest().clientId
  private val disposable = Disposer.newDisposable()
  /**
   * Lifetime of the controller registration in the unattended-host test; tearDown terminates it.
   */
  private val control = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
    Registry.setValue("", null)
    UnattendedHostManager.getInstance().isUnattendedMode = false
    control.terminate()
    fixture.close()
  }

  /** The guest with [clientId] opens tool window [id]: the mode the platform shows it in. */
  private fun mode(id: String, clientId: ClientId = guest) =
    ClientId.withClientId(clientId) { ToolWindowManager.getInstance(fixture.project).activateToolWindow(id) }

  @Test
  fun `a forced setting, whose separators are hidden, forces nothing, and an unknown tool window falls back`() {
    // With this forced-mode value set, the guest still gets FALLBACK for Project, so the value
    // forces nothing.
    Registry.setValue("", "Project:MIRROR")
    assertEquals(ToolWindowExtractorMode.FALLBACK, mode("Project"))
    assertEquals(ToolWindowExtractorMode.FALLBACK, mode("Unknown"))
    // The local client gets no mode at all for the same unknown window.
    assertEquals(null, mode("Unknown", ClientId.localId))
  }

  @Test
  fun `extractors, extensions and view-model factories decide before the default`() {
    ExtensionsArea.registerInstance(ToolWindowViewModelExtractor.EP_NAME.name, object : ToolWindowViewModelExtractor {
      override val mode = ToolWindowExtractorMode.MIRROR
      // Applies only to Terminal and only for the guest, so guest-2 falls through to the DISABLE
      // extension below.
      override fun isApplicable(toolWindowId: String, clientId: ClientId) = toolWindowId == "Terminal" && clientId == guest
    }, disposable)
    ExtensionsArea.registerInstance(ToolWindowExtractorEP.EP_NAME.name, ToolWindowExtractorEP("Terminal", ToolWindowExtractorMode.DISABLE), disposable)
    ExtensionsArea.registerInstance(ToolWindowEP.EP_NAME.name, ToolWindowEP("Model", object : ViewModelToolWindowFactory {}), disposable)
    // The extractor wins over the extension for the guest.
    assertEquals(ToolWindowExtractorMode.MIRROR, mode("Terminal"))
    // For guest-2, the extension's DISABLE applies.
    assertEquals(ToolWindowExtractorMode.DISABLE, mode("Terminal", ClientId("guest-2")))
    // A tool window whose factory is a ViewModelToolWindowFactory gets PER_CLIENT.
    assertEquals(ToolWindowExtractorMode.PER_CLIENT, mode("Model"))
  }

  @Test
  fun `the controller of an unattended host steals the tool window`() {
    // The guest is controller only while control lives.
    UnattendedHostManager.getInstance().apply { isUnattendedMode = true; setControllerClientId(control, guest.value) }
    // Only the controller gets PROJECTOR_STEALING, and guest-2 still gets FALLBACK for the same
    // unknown window.
    assertEquals(ToolWindowExtractorMode.PROJECTOR_STEALING, mode("Unknown"))
    assertEquals(ToolWindowExtractorMode.FALLBACK, mode("Unknown", ClientId("guest-2")))
  }
}
