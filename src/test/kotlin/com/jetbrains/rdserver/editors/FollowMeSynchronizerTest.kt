/*
 * Checks follow-me between two guests. The follower's client sets its followMe property to the
 * leader's client id and a full-sync flag. From then on, files the leader opens and caret moves it
 * makes are mirrored in the follower's editor manager. Without full sync, the follower opening a
 * file of its own ends following; with full sync it keeps following until followMe is cleared or
 * the follower leaves. Guests and files are created per test instance and the fixture is closed
 * after each test.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFollowMe
import com.jetbrains.rdserver.GuestFixture
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import com.jetbrains.rdserver.followMe.FollowMeManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FollowMeSynchronizerTest {
  private val fixture = GuestFixture()
  private val leader = fixture.guest("leader")
  private val follower = fixture.guest("follower")
  private val following = GuestFileEditorManager.getInstance(follower)
  private val a = fixture.file("a.txt", "alpha beta")
  private val b = fixture.file("b.txt", "gamma delta")
  private val c = fixture.file("c.txt", "epsilon")

  @AfterEach
  fun tearDown() = fixture.close()

  private fun open(session: GuestProjectSession, file: VirtualFile) = fixture.onEdt {
    ClientId.withClientId(session.clientId) { FileEditorManager.getInstance(fixture.project).openFile(file, true) }
  }.single() as TextEditor

  // the follower's client asks to follow the leader, or to stop
  private fun follow(fullSync: Boolean?) = fixture.onEdt {
    // Passing null for fullSync clears the property.
    follower.solution.followMe.value = fullSync?.let { RdFollowMe(leader.clientId.value, it) }
  }

  @Test
  fun `a follower gets the leader's file opened until it turns to another file`() {
    open(leader, a)
    follow(fullSync = false)
    assertEquals(a, following.getSelectedFile())

    val lead = open(leader, b).editor
    assertEquals(b, following.getSelectedFile())
    fixture.onEdt { lead.caretModel.moveToOffset(3) }
    assertEquals(3, following.getSelectedTextEditor()!!.caretModel.offset)
    // While following is active the manager's dump is non-blank; after the follower leaves it is
    // empty.
    assertTrue(FollowMeManager.getInstance(fixture.project).dump().isNotBlank())

    // the follower turns to another file of its own: following ends
    open(follower, a)
    fixture.onEdt { lead.caretModel.moveToOffset(5) }
    // The follower's editor for b keeps its caret at 3, since the leader's move to 5 came after
    // following ended.
    assertEquals(3, following.getSelectedEditorWithProvider(b)!!.fileEditor.let { (it as TextEditor).editor.caretModel.offset })
    open(leader, c)
    assertFalse(following.isFileOpen(c))
  }

  @Test
  fun `a fully synchronized follower keeps following when it turns to another file`() {
    open(leader, a)
    follow(fullSync = true)
    open(follower, b)
    open(leader, c)
    assertEquals(c, following.getSelectedFile())
    follow(null)
    open(leader, a)
    // After followMe is cleared, the leader opening a leaves the follower on c.
    assertEquals(c, following.getSelectedFile())
  }

  @Test
  fun `following ends when the follower leaves`() {
    open(leader, a)
    follow(fullSync = true)
    fixture.leave(follower)
    open(leader, b)
    assertTrue(FollowMeManager.getInstance(fixture.project).dump().isEmpty())
  }
}
