/*
 * Tests the plug-in end to end in a project built from its descriptor. Each test runs on the event
 * thread in a fresh Project, connects guests through lifetimes nested in the project's, and then
 * checks the follow relation, colour buckets, re-targeting balloons, forwarded quick
 * documentation, tool-window warnings and balloon ids. The helpers connect a guest whose editor
 * shows a chosen document and read that guest's documentation sessions.
 */
package com.intellij.cwm.plugin

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.following.quickDoc.BackendQuickDocHost
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.ResourceBundle
import javax.swing.SwingUtilities

class PluginTest {
  /**
   * The host's id, the same one that the project's own session is connected under.
   */
  private val host = ClientId.localId
  private val a = ClientId("guest-a")
  private val b = ClientId("guest-b")
  /**
   * Guests connected with this document share it with the host's Editor(document), and that is
   * what lets them receive its documentation.
   */
  private val document = Document()

  // Each test plays the host on the Swing event thread, in a project opened from plugin.xml
  private fun onEdt(test: Project.(FollowMeManager) -> Unit) {
    // Catches the failure inside the event thread and rethrows the original afterwards, because
    // invokeAndWait would otherwise deliver it wrapped in an InvocationTargetException.
    var failure: Throwable? = null
    // A new Project per test, so its services, sessions and users do not carry over from one test
    // to the next.
    SwingUtilities.invokeAndWait { failure = runCatching { Project("test").let { it.test(FollowMeManager.getInstance(it)) } }.exceptionOrNull() }
    failure?.let { throw it }
  }

  /**
   * Terminating the returned lifetime disconnects the guest's session and unregisters the user.
   */
  private fun Project.connect(clientId: ClientId, name: String, shown: Document = document) = lifetime.createNested().also {
    ClientSessionsManager.connect(this, clientId, it).getService(ClientFileEditorManager::class.java)!!.selectedTextEditor = Editor(shown)
    FollowMeManager.getInstance(this).registerUser(it, clientId, name)
  }

  /**
   * The !! fails the test when the client has no session.
   */
  private fun Project.docSessions(clientId: ClientId) = BackendQuickDocHost.getInstance(ClientSessionsManager.getProjectSession(this, clientId)!!).docSessions

  @Test
  fun `guests get a colour and properties, and one that leaves is dropped with its following`() = onEdt { users ->
    val leaving = connect(a, "Alice")
    connect(b, "Bob")
    // The manager registers the host itself, so the host is counted along with both guests.
    assertEquals(setOf(host, a, b), users.users.keys)
    // With three users and eight buckets, each user gets a bucket of its own.
    assertEquals(3, users.users.values.map { it.colorBucket }.toSet().size)
    assertTrue(users.getUserProperties(RdUserId("guest-a"))!!.connected.value)
    // b follows a and a follows the host, so when a leaves, a is gone both as a follower and as
    // one who is followed.
    users.registerFollower(b, a)
    users.registerFollower(a, host)
    leaving.terminate()
    assertEquals(setOf(host, b), users.users.keys)
    // Both entries are gone, even though only a left.
    assertTrue(users.followers.isEmpty())
  }

  @Test
  fun `follow, unfollow and the follow queries`() = onEdt { users ->
    connect(a, "Alice")
    users.registerFollower(a, host)
    assertTrue(users.isClientFollowingHost(a))
    assertEquals(listOf(a), users.getFollowers(host))
    // The host follows a back, so the two follow each other, which counts as a full sync.
    users.registerFollower(host, a)
    assertTrue(users.isFullSyncBetweenHostAndClient(a))
    // The host is a's only follower, and this query leaves the host out.
    assertEquals(emptyList<ClientId>(), users.getFollowersWithoutHost(a))
    // Drops only a's own entry; the host still follows a afterwards.
    users.unregisterFollower(a)
    assertFalse(users.isFollowing(a, host))
    assertTrue(users.isHostFollowingClient(a))
  }

  @Test
  fun `following one who follows another re-targets to that one with the host's balloon`() = onEdt { users ->
    val balloons = ArrayList<Notification>()
    // Collects every balloon published on the project's message bus.
    messageBus.connect().subscribe(Notifications.TOPIC, Notifications { balloons += it })
    connect(a, "Alice")
    connect(b, "Bob")
    users.registerFollower(b, a)
    // b already follows a, so the host's request to follow b ends up on a.
    users.registerFollower(host, b)
    assertTrue(users.isHostFollowingClient(a))
    // single() also checks that exactly one balloon arrived.
    assertEquals(CWMHostNotifications.DisplayId.FOLLOWING_RETARGETED.value, balloons.single().displayId)
    assertTrue("Alice" in balloons.single().content)
  }

  @Test
  fun `lookups of unknown users, duplicates, self-follows and calls off the event thread are refused`() {
    // Set inside the event-thread block and used after it, on the test thread.
    lateinit var manager: FollowMeManager
    onEdt { users ->
      manager = users
      connect(a, "Alice")
      // The message ends with the unknown id.
      assertTrue(assertThrows<IllegalStateException> { users.getUser(ClientId("nobody")) }.message!!.endsWith("nobody"))
      // Looking up properties by ClientId is deprecated, hence the suppression.
      @Suppress("DEPRECATION")
      assertTrue(assertThrows<IllegalStateException> { users.getUserProperties(ClientId("nobody")) }.message!!.endsWith("nobody"))
      // A second registration of the same id fails with an AssertionError that ends with the id.
      assertTrue(assertThrows<AssertionError> { users.registerUser(lifetime, a, "Alice") }.message!!.endsWith("guest-a"))
      assertTrue(assertThrows<AssertionError> { users.registerFollower(a, a) }.message!!.endsWith("guest-a"))
    }
    // Runs off the event thread, so this call is expected to throw through the dispatch-thread
    // check.
    assertThrows<IllegalStateException> { manager.getUser(host) }
  }

  @Test
  fun `quick documentation reaches followers on the same document only`() = onEdt { users ->
    connect(a, "Alice")
    // Bob's editor shows a different document, so even though he follows the host he gets no
    // session.
    connect(b, "Bob", Document())
    users.registerFollower(a, host)
    users.registerFollower(b, host)
    val docs = service<DocumentationManager>()
    docs.showJavaDocInfo(Editor(document), PsiElement("main", PsiFile("Main.kt")))
    // The host's first request reaches Alice without an element, meaning the one at her own caret.
    assertNull(docSessions(a).values.single().element)
    val link = PsiElement("println", PsiFile("Io.kt"))
    // Following a link inside the popup replaces Alice's request with the linked element itself.
    docs.cancelAndFetchDocInfoByLink(docs.docInfoHint!!.component, DocumentationManager.DocumentationCollector(link))
    assertSame(link, docSessions(a).values.single().element)
    assertTrue(docSessions(b).isEmpty())
    // Closing the popup removes Alice's session.
    docs.docInfoHint!!.cancel()
    assertTrue(docSessions(a).isEmpty())
  }

  @Test
  fun `a guest's quick documentation opens in the popup of the host that follows it`() = onEdt { users ->
    connect(a, "Alice")
    users.registerFollower(host, a)
    // Runs as Alice: her request opens a session for her, and it also shows in the popup of the
    // host that follows her.
    ClientId.withClientId(a) { service<DocumentationManager>().showJavaDocInfo(Editor(document), PsiElement("main", PsiFile("Main.kt"))) }
    assertEquals(1, docSessions(a).size)
    assertEquals("main", service<DocumentationManager>().docInfoHint!!.component.element!!.name)
  }

  @Test
  fun `unsupported tool windows warn while anyone follows, and a closed warning stays closed until the session ends`() = onEdt { users ->
    BackendToolWindowModeProvider.unsupportedToolWindowIds += listOf("Database", "Terminal")
    val toolWindows = ToolWindowManager.getInstance(this)
    // Only Database and Project are shown, so Terminal has no content yet.
    for (id in listOf("Database", "Project", "Terminal")) toolWindows.registerToolWindow(id)
    toolWindows.show("Database")
    toolWindows.show("Project")
    fun header(id: String) = (toolWindows.getToolWindow(id) as ToolWindowEx).decorator.headerComponent as EditorNotificationPanel?
    connect(a, "Alice")
    users.registerFollower(a, host)
    // Every text in the bundle, so the checks prove the header's texts come from it without fixing
    // which key.
    val messages = ResourceBundle.getBundle("messages.CodeWithMeBackendBundle").let { bundle -> bundle.keySet().map(bundle::getString) }
    assertTrue(header("Database")!!.label.text in messages && header("Database")!!.toolTipText in messages)
    assertNull(header("Project"))
    // Unsupported, but not shown yet.
    assertNull(header("Terminal"))
    toolWindows.show("Terminal")
    // Showing Terminal while someone follows adds its warning.
    assertNotNull(header("Terminal"))
    // Closing the Database warning by hand, then losing the last follower, which removes the
    // remaining warning.
    header("Database")!!.closeButton.doClick()
    users.unregisterFollower(a)
    assertNull(header("Terminal"))
    users.registerFollower(a, host)
    // When a follower returns, the closed warning stays closed while the others come back.
    assertNull(header("Database"))
    assertNotNull(header("Terminal"))
    users.sessionEnabled.value = false
    users.unregisterFollower(a)
    users.registerFollower(a, host)
    // After sharing is switched off, the closed state is forgotten and Database warns again.
    assertNotNull(header("Database"))
  }

  @Test
  fun `usage statistics get the id of every host balloon`() =
    assertEquals(CWMHostNotifications.DisplayId.values().map { it.value }, BalloonIdsHolder.allBalloonIds())

  @Test
  fun `a colour bucket is the name's own, else the next free one, else the own one when all are taken`() {
    // own is whatever bucket "Alice" hashes to; with it taken the next bucket is chosen, wrapping
    // 7 to 0, and with all eight taken own comes back.
    val own = CodeWithMeColors.calculateColorBucketForUser("Alice", emptyList())
    assertEquals((own + 1) % 8, CodeWithMeColors.calculateColorBucketForUser("Alice", listOf(own)))
    assertEquals(own, CodeWithMeColors.calculateColorBucketForUser("Alice", (0..7).toList()))
  }
}
