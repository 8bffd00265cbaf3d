/*
 * Shows a warning banner in the header of each tool window whose backend mode reports unsupported,
 * but only while the project has followers. Three subscriptions drive it: tool windows shown while
 * followers exist get a banner, a change in followers adds banners to all tool windows or removes
 * them all, and the end of the session clears every dismissal marker. Closing a banner sets KEY on
 * that window's decorator so it is not shown again until the session ends. The key name and
 * message keys come from packed tables in the companion, decoded on first use and cached.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    /**
     * Seven values cycled by character position in unpack, each combined with the per-blob key.
     */
    private val CHUNK_KEYS = intArrayOf(45, 62, 121, 90, 91, 102, 36)

    /**
     * A 256-entry table indexed by the low byte of a packed string's first character, giving
     * decode its starting shift.
     */
    private val DECODE_KEYS = intArrayOf(
      178, 55, 13, 4, 235, 92, 166, 233, 214, 16,
      61, 145, 44, 2, 242, 171, 132, 105, 117, 215,
      134, 176, 164, 126, 151, 180, 75, 175, 190, 36,
      199, 202, 71, 3, 119, 24, 201, 137, 31, 27,
      43, 87, 102, 124, 1, 236, 63, 26, 161, 138,
      53, 47, 183, 141, 156, 160, 69, 58, 177, 66,
      219, 14, 128, 64, 232, 114, 163, 227, 243, 131,
      224, 230, 32, 252, 247, 83, 240, 97, 194, 228,
      150, 127, 238, 54, 0, 253, 186, 108, 94, 115,
      213, 98, 167, 169, 129, 165, 41, 245, 205, 229,
      173, 210, 67, 182, 100, 12, 91, 195, 244, 250,
      7, 45, 152, 184, 11, 193, 225, 70, 223, 52,
      147, 207, 237, 254, 125, 196, 113, 33, 38, 118,
      154, 19, 200, 57, 135, 251, 116, 220, 120, 168,
      9, 140, 211, 50, 51, 246, 85, 80, 28, 68,
      222, 142, 20, 76, 109, 208, 146, 5, 42, 122,
      198, 179, 149, 144, 231, 218, 23, 249, 81, 101,
      89, 226, 143, 65, 181, 35, 84, 239, 95, 106,
      112, 162, 90, 79, 37, 188, 216, 74, 221, 241,
      204, 255, 8, 60, 18, 34, 197, 217, 40, 159,
      96, 49, 153, 130, 157, 192, 206, 30, 121, 148,
      46, 107, 248, 56, 136, 133, 59, 203, 86, 172,
      93, 15, 29, 170, 189, 209, 48, 17, 73, 78,
      158, 39, 123, 185, 62, 99, 21, 191, 212, 77,
      82, 155, 22, 174, 234, 110, 72, 10, 88, 25,
      187, 104, 111, 103, 6, 139
    )

    /**
     * The second unpack starts at the count returned by the first, so entries from both blobs sit
     * next to each other in the array.
     */
    private val PACKED_STRINGS: Array<String?> = arrayOfNulls<String>(8).also { strings ->
      val count = unpack("\u0011\u0002EfgZ\u0018\u0001\u0011#]ï.B\u0088!e)\u0016ª?\u0001\u0083\u000b\u008bzÊ\u000fíögm}\u0022t\u0017L4iÓ°Ô ù:&6\u0084C/%\u008cÐ\u009c\u00a0\u001cé×YÑÐ!¡d\u0080\u009bÊÀÈ\u0097Â¡\u009aâ³\u0009ë\u008fA\u0085EkV÷\u0001\u0011\u0001\u0011", 7, 68, strings, 0)
      unpack("`\u001c\u00229\u0014\u001eÈ\u005cÆO\u0022-5å{z¦êæ\u008d¨Ñ3\u00802j\u001c\u0011|w", 30, 127, strings, count)
    }

    /**
     * Cache parallel to PACKED_STRINGS; a slot stays null until decode fills it.
     */
    private val DECODED_STRINGS = arrayOfNulls<String>(8)

    /**
     * Declared after PACKED_STRINGS and DECODED_STRINGS because companion initializers run in
     * order and decode reads both; moving it above them would fail during class initialization. A
     * true value means the user closed the banner on that decorator.
     */
    val KEY: Key<Boolean> = Key.create(
      decode(-2114552310 - 43223, 2114552310 + 36966, 115957641661914L.toInt())
    )

    // Splits a blob of length-prefixed chunks and undoes the per-chunk xor
    private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // The first chunk length comes from the caller; each later length is the character that
      // follows a chunk. Each chunk must be at least one character long, since the do-while
      // touches chars[0] before checking the size.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        var i = 0
        do {
          chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        // Returns the next free slot, so a caller can append further chunks after it.
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    // Decodes a packed string once and caches the result
    private fun decode(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits select the slot, e.g. an xor result of 0x12340003 gives index 3.
      val index = (id xor seed xor 0xffff98ef.toInt()) and 0xffff
      DECODED_STRINGS[index]?.let { return it }
      val chars = PACKED_STRINGS[index]!!.toCharArray()
      val shift = DECODE_KEYS[chars[0].code and 0xff]
      val mixed = salt xor seed
      // Even and odd positions use separate keys from the low and second byte of salt xor seed,
      // wrapped into 0..255: a byte of 10 with shift 20 gives -10, then 246.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // An 8-bit rotate right by 3 (0x01 becomes 0x20), xored with the decoded character, so
          // each key depends on the previous decoded character of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      DECODED_STRINGS[index] = decoded
      return decoded
    }
  }

  init {
    val connection = project.messageBus.connect()
    // Construction requires a session for the local client; the !! throws otherwise.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) addNotification(toolWindow)
      }
    })
    // Captured by the closure so that changes within a non-empty follower set do not rescan every
    // tool window.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        if (!isShown) {
          isShown = true
          with(ToolWindowManager.getInstance(project)) {
            for (id in toolWindowIds) {
              val toolWindow = getToolWindow(id) ?: continue
              val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
              if (mode.isUnsupported) addNotification(toolWindow)
            }
          }
        }
      } else if (isShown) {
        isShown = false
        with(ToolWindowManager.getInstance(project)) {
          for (id in toolWindowIds) {
            val toolWindow = getToolWindow(id) ?: continue
            removeNotification(toolWindow)
          }
        }
      }
    }
    // Only clears dismissal markers; banners themselves are removed by the follower handler.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      with(ToolWindowManager.getInstance(project)) {
        for (id in toolWindowIds) {
          val toolWindow = getToolWindow(id) ?: continue
          // Windows whose content was never created were never given a banner, matching
          // addNotification.
          if (toolWindow.contentManagerIfCreated == null) continue
          val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
          ClientProperty.remove(decorator, KEY)
        }
      }
    }
  }

  private fun hasFollowers() = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Skips windows where the user already closed the banner in this session.
    if (ClientProperty.get(decorator, KEY) == true) return
    // Never replaces a header component placed there by someone else.
    if (decorator.headerComponent == null) {
      val notification = MyNotification().apply {
        setText(
          CodeWithMeBackendBundle.message(decode(1509533190 - 2560, 1509533190 + 3862, 23942933120235L.toInt())))
        toolTipText =
          CodeWithMeBackendBundle.message(decode(1509533190 - 2559, -1509533190 - 10175, 23942933120235L.toInt()))
        setCloseAction {
          // The header may have been replaced since the banner was shown; in that case nothing is
          // marked or cleared.
          if (decorator.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(decorator, KEY, true)
          decorator.setHeaderComponent(null)
        }
      }
      decorator.setHeaderComponent(notification)
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // KEY is left untouched, so a closed banner stays suppressed when followers return.
    if (decorator.headerComponent is MyNotification) decorator.setHeaderComponent(null)
  }

  /**
   * Used only as a marker type for the is-checks that tell this banner apart from other header
   * components.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
