/*
 * Checks that write actions run on the EDT are reported to one guest's solution model. Two guests
 * join and the first subscribes to writeLockAcquired. Then one EDT task runs one write action
 * under the first guest's own id and two under guest-2. Exactly one report must arrive, and it
 * must name only guest-2.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.util.application
import com.jetbrains.rdserver.GuestFixture
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendWriteLocksMonitorTest {
  private val fixture = GuestFixture()

  @AfterEach
  fun close() = fixture.close()

  @Test
  fun `write actions of other clients reach the guest's solution merged, as WriteLockInfo naming the user`() {
    val guest = fixture.guest()
    fixture.guest("guest-2")
    val reports = LinkedBlockingQueue<List<String>>()
    // Each report is reduced to the names of its holders, so the assertions compare plain name
    // lists.
    guest.solution.writeLockAcquired.advise(guest.lifetime) { info -> reports.add(info.holders.map { it.name }) }

    fixture.onEdt {
      ClientId.withClientId(guest.clientId) { application.runWriteAction { } }
      ClientId.withClientId(ClientId("guest-2")) { repeat(2) { application.runWriteAction { } } }
    }
    assertEquals(listOf("guest-2"), reports.poll(5, TimeUnit.SECONDS))
    // A second report within one more second would mean guest-2's two write actions were not
    // merged into one.
    assertNull(reports.poll(1, TimeUnit.SECONDS))
  }
}
