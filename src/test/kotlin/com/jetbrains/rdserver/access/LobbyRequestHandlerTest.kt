/*
 * Sends POSTs to the IDE's built-in server with the lobby URL pointed at that same server, and
 * checks the status codes the lobby handler returns for the Origin and Referer headers and for the
 * posted link.
 */
package com.jetbrains.rdserver.access

import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rdserver.GuestFixture
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LobbyRequestHandlerTest {
  @Test
  fun `a POST from the lobby's origin gets 200, one from another origin or referrer is forbidden`() = GuestFixture().use {
    val port = BuiltInServerManager.getInstance().port
    val lobby = "http://127.0.0.1:$port"
    val lobbyUrl = CodeWithMeSystemSettings.lobbyUrl.value
    // With the lobby on the built-in server's own address, the lobby's origin is the one the
    // requests come from.
    CodeWithMeSystemSettings.lobbyUrl.value = URI(lobby)
    fun post(origin: String, link: String, referrer: String? = null): Int {
      val request = HttpRequest.newBuilder(URI("$lobby/")).header("Origin", origin).POST(HttpRequest.BodyPublishers.ofString(link))
      referrer?.let { request.header("Referer", it) }
      return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    }
    assertEquals(200, post(lobby, lobby))
    assertEquals(200, post(lobby, lobby, referrer = "$lobby/join"))
    assertEquals(403, post("http://127.0.0.2:$port", lobby))
    // A foreign Referer is refused even when the Origin matches the lobby.
    assertEquals(403, post(lobby, lobby, referrer = "http://127.0.0.2/join"))
    // a link outside the lobby is not processed
    assertEquals(404, post(lobby, "http://127.0.0.2:$port"))
    // Puts back the lobby URL the test replaced.
    CodeWithMeSystemSettings.lobbyUrl.value = lobbyUrl
  }
}
