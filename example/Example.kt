// The start: the host's part, played on the Swing event thread, in the stand-in host of stubs/.
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.following.quickDoc.BackendQuickDocHost
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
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
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import javax.swing.SwingUtilities

/**
 * invokeAndWait runs the whole block on the event thread and blocks main until it ends, so the
 * printed lines keep their order and the dispatch-thread checks pass.
 */
fun main() = SwingUtilities.invokeAndWait {
  val project = Project("demo")
  // Subscribed before anyone joins, so every balloon the host raises later is printed, such as the
  // re-targeting one.
  project.messageBus.connect().subscribe(Notifications.TOPIC, Notifications { println("Balloon ${it.displayId}: ${it.content}") })
  val users = FollowMeManager.getInstance(project)
  val toolWindows = ToolWindowManager.getInstance(project)
  // Database counts as unsupported in the session, so it gets a warning header while anyone
  // follows; Project gets none.
  BackendToolWindowModeProvider.unsupportedToolWindowIds += "Database"
  // Both windows are shown at once, which creates their content.
  for (id in listOf("Project", "Database")) toolWindows.registerToolWindow(id).also { toolWindows.show(id) }
  // as? gives null when the window has no header, or when its header is not a notification panel.
  fun warning(id: String) = (toolWindows.getToolWindow(id) as ToolWindowEx).decorator.headerComponent as? EditorNotificationPanel

  val document = Document()
  val file = PsiFile("Main.kt")
  // Each client gets a lifetime nested in the project's, so terminating it ends that client's
  // session and user, and closing the project ends them all.
  fun connect(clientId: ClientId, name: String, shown: Document) = project.lifetime.createNested().also { lifetime ->
    val session = ClientSessionsManager.connect(project, clientId, lifetime)
    // The selected editor sets the document a client looks at: Alice shares the host's document,
    // Bob has one of his own.
    session.getService(ClientFileEditorManager::class.java)!!.selectedTextEditor = Editor(shown)
    // Prints every change to the client's documentation sessions until its lifetime ends; a null
    // new value, as on removal, is printed as closed.
    BackendQuickDocHost.getInstance(session).docSessions.advise(lifetime) {
      println("  $name's client: documentation ${it.key} " + (it.newValue?.let { doc -> "shows ${doc.element ?: "the caret's element"}" } ?: "closed"))
    }
    users.registerUser(lifetime, clientId, name)
  }
  val (alice, bob) = ClientId("guest-a") to ClientId("guest-b")
  // Alice's lifetime is kept so she can leave later; Bob's ends only when the project closes.
  val aliceLifetime = connect(alice, "Alice", document)
  connect(bob, "Bob", Document())
  // With three users among eight buckets, each user gets a colour of its own.
  println("Users: " + users.users.values.joinToString { "${it.name} (colour ${it.colorBucket})" })

  // ClientId.localId is the host, so Alice now follows the host, and that follow is what raises
  // the warning on Database.
  users.registerFollower(alice, ClientId.localId)
  println("Alice follows the host: ${users.isClientFollowingHost(alice)}; warning on Database: ${warning("Database")?.label?.text}, on Project: ${warning("Project")}")

  println("Host shows documentation of main(), follows a link to println(), closes it (Bob's editor shows another document):")
  val docs = project.service<DocumentationManager>()
  // Alice, who follows on the same document, gets a session without an element, meaning the one at
  // her own caret.
  docs.showJavaDocInfo(Editor(document), PsiElement("main", file))
  // A link followed inside the open popup updates Alice's session to println.
  docs.cancelAndFetchDocInfoByLink(docs.docInfoHint!!.component, DocumentationManager.DocumentationCollector(PsiElement("println", file)))
  // Closing the popup also closes Alice's session.
  docs.docInfoHint!!.cancel()

  // A warning closed by hand stays closed while sharing is on, even when someone follows again.
  warning("Database")!!.closeButton.doClick()
  users.unregisterFollower(alice)
  users.registerFollower(bob, alice)
  println("Host closes the warning, Alice unfollows, Bob follows Alice; warning on Database: ${warning("Database")}")
  // Bob follows Alice, so the host is re-targeted to Alice and a balloon says so.
  users.registerFollower(ClientId.localId, bob)
  // followers maps a follower to the client it follows, so this entry is the host's actual target.
  println("Host, asked to follow Bob, follows ${users.followers[ClientId.localId]}; Alice's followers: ${users.getFollowers(alice)}")

  // Ending Alice's lifetime drops her session and user, and every follow to or from her.
  aliceLifetime.terminate()
  println("Alice leaves; users: ${users.users.values.map { it.name }}, who follows whom: ${users.followers.toMap()}")
  // Each call has to throw: an unknown id, a second registration of Bob, and Bob following
  // himself.
  for (refused in listOf({ users.getUser(ClientId("nobody")) }, { users.registerUser(project.lifetime, bob, "Bob") }, { users.registerFollower(bob, bob) }))
    println("Refused: " + runCatching(refused).exceptionOrNull()?.message)
  // The ids the descriptor's holders declare, which should match the host's balloon ids.
  println("Balloon ids for usage statistics: ${BalloonIdsHolder.allBalloonIds()}")
  // Switching sharing off forgets any warning that was closed by hand.
  users.sessionEnabled.value = false
  // Terminating the project's lifetime ends every nested client lifetime too.
  project.close()
  println("Session stopped; users left: ${users.users.size}")
}
