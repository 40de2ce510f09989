/*
 * Tests that popups opened under a guest's client id show as Be popups in that guest's UI model
 * instead of as Swing windows. uiModel reads the popups map of the BackendPopupModelHost current
 * under a session's id. Step is a two-value list popup step that records what is chosen. The tests
 * cover three cases. A ListPopupImpl is taken over and accepted by a click. Some popups are left
 * to Swing. A chooser builder's title, callbacks, listener, placement and screen position reach
 * the Be model.
 */
package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.ui.popup.PopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMousePositionPopupContext
import com.jetbrains.ide.model.uiautomation.BePopupPoint
import com.jetbrains.ide.model.uiautomation.BeComponentPosition
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.actions.GuestPoint
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.intellij.util.Consumer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel

class GuestPopupsTest {
  private val fixture = GuestFixture()
  private val guest = fixture.guest()

  @AfterEach
  fun tearDown() = fixture.close()

  /**
   * The host is taken under the session's client id, so each guest's popups are read from its own
   * model.
   */
  private fun uiModel(session: GuestProjectSession) =
    ClientId.withClientId(session.clientId) { BackendPopupModelHost.getCurrentInstance().uiModel }

  /**
   * getTextFor prefixes each value with "Run ", which the grid lines must show, and onChosen
   * records the value chosen.
   */
  private class Step(val chosen: MutableList<String>) : ListPopupStep<String> {
    override val title = "Run"
    override val values = listOf("First", "Second")
    override fun getTextFor(value: String) = "Run $value"
    override fun onChosen(selectedValue: String, finalChoice: Boolean) { chosen.add(selectedValue) }
  }

  @Test
  fun `a list popup in the guest's session becomes a Be popup there, and a click on a line accepts it`() {
    val chosen = ArrayList<String>()
    val popup = ListPopupImpl(fixture.project, Step(chosen))
    // Shown at a GuestPoint under the guest's id, so the Be popup's context must be a
    // mouse-position one.
    ClientId.withClientId(guest.clientId) { popup.show(RelativePoint(JPanel(), GuestPoint(3, 4))) }
    // The Swing popup itself never becomes visible.
    assertFalse(popup.isVisible)
    val model = uiModel(guest).popups.values.single()
    assertEquals("Run", model.title)
    assertInstanceOf(BeMousePositionPopupContext::class.java, model.context.value)
    val grid = model.content as BeTreeGrid
    assertEquals(listOf("Run First", "Run Second"), grid.root.children.map { (it.cells.single() as BeLabel).text.value })
    // Selecting the second line and firing a click must choose "Second", set the result to OK and
    // remove the popup from the model.
    grid.root.children[1].isSelected.set(true)
    grid.mouseClicked.fire(Unit)
    assertEquals(listOf("Second"), chosen)
    assertEquals(DialogResult.OK, model.result.value)
    assertTrue(uiModel(guest).popups.isEmpty())
  }

  @Test
  fun `a popup is taken only in its own guest's session, and only a list popup`() {
    // Outside any guest's id, a list popup shows as a normal Swing popup.
    val local = ListPopupImpl(fixture.project, Step(ArrayList()))
    local.show(RelativePoint(JPanel(), Point(0, 0)))
    assertTrue(local.isVisible)
    // A ComboBoxPopup stays a Swing popup even under the guest's id, and nothing reaches the
    // guest's model.
    val combo = ComboBoxPopup(Step(ArrayList()))
    ClientId.withClientId(guest.clientId) { combo.show(RelativePoint(JPanel(), Point(0, 0))) }
    assertTrue(combo.isVisible)
    assertTrue(uiModel(guest).popups.isEmpty())
    val other = fixture.guest("guest-2")
    // A second guest's list popup lands in that guest's own model, not the first guest's.
    ClientId.withClientId(other.clientId) { ListPopupImpl(fixture.project, Step(ArrayList())).show(RelativePoint(JPanel(), Point(0, 0))) }
    assertTrue(uiModel(guest).popups.isEmpty())
    assertEquals(1, uiModel(other).popups.size)
  }

  @Test
  fun `a chooser builder's title and callbacks reach the Be popup, placed where the client shows it`() {
    val selected = ArrayList<String>()
    var chosen = 0
    val items = ArrayList<Any>()
    lateinit var list: JComponent
    val closed = ArrayList<Boolean>()
    // Built under the guest's id, so createPopup gives a BackendBeAbstractPopup. Every callback
    // and the listener record their calls, so the test can count what the click fires.
    val popup = ClientId.withClientId(guest.clientId) {
      val builder = PopupFactory.getInstance().createPopupChooserBuilder(listOf("a", "b")) as PopupChooserBuilder<String>
      builder.setTitle("Pick")
      list = builder.getChooserComponent()
      builder.setItemChoosenCallback { chosen++ }
      builder.setItemChosenCallback { items.add(it) }
      builder.setItemsChosenCallback { items.add(it) }
      builder.setItemSelectedCallback(Consumer { selected.add(it) })
      builder.addListener(object : JBPopupListener {
        override fun onClosed(event: LightweightWindowEvent) { closed.add(event.isOk) }
      })
      builder.createPopup()
    } as BackendBeAbstractPopup
    // The owner is 100 by 20 and the anchor (0, 20) is its bottom-left corner, so the popup must
    // sit with its top-left there.
    val owner = JPanel().apply { setSize(100, 20) }
    popup.show(RelativePoint(owner, Point(0, 20)))
    val model = uiModel(guest).popups.values.single()
    assertEquals("Pick", model.title)
    val point = model.context.value as BePopupPoint
    assertEquals(BeComponentPosition.BOTTOM_LEFT to BeComponentPosition.TOP_LEFT, point.ownerSide to point.popupSide)
    val grid = model.content.descendantsOfType(BeTreeGrid::class.java).single()
    // The chooser's list grid scrolls in an endless cycle.
    assertTrue(grid.configuration.infiniteCycleScroll.value)
    // Selecting the second line in the Be grid must reach the item-selected callback with "b".
    grid.root.children[1].isSelected.set(true)
    assertEquals(listOf("b"), selected)
    // The point is 5, 5 inside the chooser list. After the Be popup's screen position is set to
    // 500, 300 and a ComboBoxPopup is shown at the point under the guest's id, it must resolve to
    // 500+5, 300+5.
    val inList = RelativePoint(list, Point(5, 5))
    ClientId.withClientId(guest.clientId) {
      model.screenPosition.set(Point(500, 300))
      ComboBoxPopup(Step(ArrayList())).show(inList)
    }
    assertEquals(Point(505, 305), inList.getPoint())
    // The click fires the no-argument callback once, the item callback with "b" and the items
    // callback with a set holding "b". It then closes the popup as OK, which the listener sees as
    // isOk true.
    grid.mouseClicked.fire(Unit)
    assertEquals(1, chosen)
    assertEquals(listOf("b", setOf("b")), items)
    assertEquals(DialogResult.OK, model.result.value)
    assertEquals(listOf(true), closed)
    assertFalse(popup.isVisible)
  }
}
