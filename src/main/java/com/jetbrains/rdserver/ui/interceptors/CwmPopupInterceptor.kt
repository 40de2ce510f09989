/*
 * Intercepts popups raised for one guest project session and replaces list popups with backend
 * popup models shown on the client. Creating an instance registers it with UiInterceptors for the
 * life of the session. shouldIntercept admits only ListPopupImpl popups from this session, minus
 * combo-box and action-group popups. doIntercept then builds a BackendBeAbstractPopup through
 * tryCreatePopup and shows it. For popups it declines, the two-argument check shifts the anchor
 * point by the gap between the client anchor and the backend component.
 */
package com.jetbrains.rdserver.ui.interceptors

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.ui.popup.settings.BeChildPopupBehavior
import com.jetbrains.rdserver.ui.popup.settings.BeMenuPopupSettings
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.awt.Point
import javax.swing.SwingUtilities

class CwmPopupInterceptor(
    private val session: GuestProjectSession
) : UiInterceptors.PersistentUiInterceptor<AbstractPopup>(AbstractPopup::class.java) {

    /**
     * Looked up again on each access, so each backend popup gets the model current at creation
     * time.
     */
    private val uiModel: UIAutomationInteractionModel get() = BackendPopupModelHost.getCurrentInstance().uiModel

    init {
        // The nested disposable ends with the session lifetime, so the registration is removed
        // when the session terminates.
        UiInterceptors.registerPersistent(session.lifetime.createNestedDisposable(), this)
    }

    override fun doIntercept(component: AbstractPopup, relativePoint: RelativePoint?) {
        // Without a point the backend popup uses its own default placement; a null result from
        // tryCreatePopup means nothing is shown.
        if (relativePoint == null) {
            tryCreatePopup(component)?.show()
            return
        }
        val backendPopup: BackendBeAbstractPopup = tryCreatePopup(component) ?: return

        backendPopup.show(relativePoint)
    }

    private fun tryCreatePopup(component: AbstractPopup): BackendBeAbstractPopup? {
        // These exclusions come before the ListPopupImpl branch, so these types yield null even if
        // they are list popups.
        when (component) {
            is ComboBoxPopup, is PopupFactoryImpl.ActionGroupPopup -> return null
        }

        // Only list popups get settings, with child popups opening on a button click; any other
        // type yields null.
        val settings = when (component) {
            is ListPopupImpl -> BeMenuPopupSettings(component, component.listStep, BeChildPopupBehavior.ShowOnButtonClick)
            else -> return null
        }

        // The replaced popup's listeners are notified before the backend popup is built.
        component.notifyListeners()
        return BackendBeAbstractPopup(uiModel, settings)
    }

    override fun shouldIntercept(component: AbstractPopup): Boolean {
        val projectSession = ClientSessionsManager.getProjectSession(session.project)
        // Popups for a project owned by another session are left to that session's interceptor.
        if (projectSession != session) return false

        when (component) {
            is ComboBoxPopup,
            is PopupFactoryImpl.ActionGroupPopup -> return false
        }

        if (component !is ListPopupImpl) return false

        val unattendedHostManager = UnattendedHostManager.getInstance()
        // evaluated, but the result does not change the decision
        val unattendedMode = unattendedHostManager.isUnattendedMode && unattendedHostManager.isUnderControllerClientId

        return true
    }

    override fun shouldIntercept(component: AbstractPopup, relativePoint: RelativePoint?): Boolean {
        val shouldIntercept = shouldIntercept(component)

        // The coordinate shift below runs only for popups this interceptor declines that carry a
        // point.
        if (shouldIntercept || relativePoint == null) return shouldIntercept

        val projectSession = ClientSessionsManager.getProjectSession(session.project)

        if (projectSession != session) return shouldIntercept

        val targetComponent = relativePoint.originalComponent
        val componentHost = BackendClientComponentHost.getInstanceIfCreated() ?: return shouldIntercept
        // A component with no known client anchor leaves the point unchanged.
        val anchorPopupComponentAndScreenPosition = componentHost.getAnchorComponentAndScreenPosition(targetComponent) ?: return shouldIntercept
        val (targetRelatedComponent, screenAnchor) = anchorPopupComponentAndScreenPosition

        // this tries to convert point from component on backend to point on client
        // so that relativePoint is set to the coords where a click was made on client

        // relativePoint is in originalComponent coordinates and we know a top-left corner coordinate in client coordinates
        // so we just need to calculate delta and translate relativePoint

        val backendTargetRelatedComponentScreenPos = Point()
        SwingUtilities.convertPointToScreen(backendTargetRelatedComponentScreenPos, targetRelatedComponent)

        // If the client anchor is at (500, 300) and the backend component sits at (100, 50) on
        // screen, the delta is (400, 250).
        val x = screenAnchor.x - backendTargetRelatedComponentScreenPos.x
        val y = screenAnchor.y - backendTargetRelatedComponentScreenPos.y

        relativePoint.getPoint().translate(x, y)

        return shouldIntercept
    }
}
