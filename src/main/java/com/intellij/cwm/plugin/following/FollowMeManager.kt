/*
 * Keeps a registry of the session's users keyed by client ID, gives each a colour bucket, and
 * records which client follows which. registerUser adds a user on the dispatch thread and ties its
 * removal to the given lifetime; on termination the user, its properties, its own follow link and
 * every link pointing at it are dropped. Each user is mirrored into connectableUsers, whose
 * connected flag feeds the user's RdUserProperties. registerFollower links two clients and, if the
 * target already follows a third client, moves the link one hop on and tells the subclass.
 * Assertion and log texts come from a packed string table in the companion, decoded on first use
 * and cached.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Subclasses supply the dispatch-thread check and the reaction to a re-targeted follow; the
 * constructor lifetime bounds the users-to-connectableUsers mirror set up in init.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) : UserManager {
  /**
   * Entries are added only by registerUser and removed only when the lifetime passed to it
   * terminates.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers

  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

  val telephonyUsersCounter = OptProperty(0)

  /**
   * Key is the follower, value is the client it follows, so each client follows at most one other
   * at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  override val followers: IViewableMap<ClientId, ClientId> get() = myFollowers
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  /**
   * A list rather than a set, so equal buckets may appear more than once; removal takes out a
   * single occurrence.
   */
  private val occupiedColorBuckets = ArrayList<Int>()

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Builds a fresh filtered copy on each access, so later changes to the connected flags are not
   * reflected in a returned map.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  init {
    // Each user added to myUsers is wrapped in a ConnectableUser whose connected property starts
    // as true.
    myUsers.flowInto(lifetime, myConnectableUsers) {
      ConnectableUser(it, Property(true))
    }
  }

  protected abstract fun assertIsDispatchThread()
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // toInt keeps only the low 32 bits of the literal; the result is the key for every
    // decryptString call in this method.
    val stringKey = 5758428627359L.toInt()
    assertIsDispatchThread()

    assert(!users.containsKey(clientId)) { decryptString(-1122528023, 1122515292, stringKey) + clientId }

    // The bucket is chosen against the buckets already taken, before this user's bucket is added
    // to the list.
    val bucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets += bucket

    val userId = RdUserId(clientId.value)
    val userProperties = RdUserProperties()
    userProperties.apply {
      // The view is subscribed before the user enters myUsers, so the mirror entry created at that
      // moment is seen; only the entry with this user's ID flows its connected flag into the
      // properties, for that entry's lifetime.
      connectableUsers.view(lifetime) { lf, client ->
        if (client.key.value == userId.clientIdValue) {
          client.value.connected.flowInto(lf, connected)
        }
      }
    }

    // Properties are stored before the user appears in users, so they can already be looked up
    // when the user map changes.
    myUserProperties[userId] = userProperties

    val user = RdUserModel(userId, userName, bucket)
    myUsers[clientId] = user

    LOG.debug {
      decryptString(-1122528024, -1122522563, stringKey) + userName +
      decryptString(-1122528021, 1122524602, stringKey) + clientId.value
    }

    // Registration is undone in the same dispatch-thread context when the caller's lifetime ends;
    // the assert expects the user to still be present.
    lifetime.onTermination {
      val terminationKey = 100767830137197L.toInt()
      assertIsDispatchThread()

      assert(users.containsKey(clientId)) { decryptString(-692581374, -692578488, terminationKey) + clientId.value }

      LOG.debug {
        decryptString(-692581375, -692582057, terminationKey) + userName +
        decryptString(-692581376, 692573317, terminationKey) + clientId.value
      }

      // Frees the bucket so a later user can receive it.
      occupiedColorBuckets -= bucket

      myUsers.remove(clientId)
      myUserProperties.remove(userId)

      // Unregister follower with terminated client
      myFollowers.remove(clientId)

      // Clients that were following the terminated client stop following
      for ((follower, follows) in followers.toList()) {
        // The loop walks a copy made by toList, so removing entries from myFollowers inside it
        // does not disturb the iteration.
        if (follows != clientId) continue
        myFollowers.remove(follower)
      }
    }
  }

  /**
   * Throws IllegalStateException through error when the client has no user; callers such as
   * registerFollower rely on this to reject unknown clients before changing anything.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    val stringKey = 121754355325842L.toInt()
    assertIsDispatchThread()
    return users[clientId] ?: error(decryptString(622399208, 622407293, stringKey) + clientId)
  }

  /**
   * Returns null instead of throwing when the ID is not registered.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }
  /**
   * Converts the client ID into an RdUserId with the same value and throws if no properties exist
   * for it.
   */
  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val stringKey = 69559638242774L.toInt()
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
      ?: error(decryptString(-1652072274, -1652076627, stringKey) + clientId)
  }

  /**
   * Both clients must be registered and distinct; any earlier follow by who is overwritten.
   * Example: if H follows C and B calls this with whom H, B is first set to follow H, then moved
   * to C, and the subclass is told with H's user. If instead C follows H, the transitive target is
   * C itself, so C keeps following H and the two are in full sync.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringKey = 53587181894014L.toInt()
    assertIsDispatchThread()

    assert(who != whom) { decryptString(-1125078015, 1125084538, stringKey) + who }

    val user = getUser(who)
    val whomUser = getUser(whom)

    LOG.info(
      decryptString(-1125078014, 1125079184, stringKey) + user.name +
      decryptString(-1125078013, 1125088727, stringKey) + who +
      decryptString(-1125077988, -1125089228, stringKey) + whomUser.name +
      decryptString(-1125077987, -1125060948, stringKey) + whom
    )

    // 'whom' may itself be following another client
    val transitiveFollowId = followers[whom]

    // Follow 'whom' directly first
    myFollowers[who] = whom

    // 'whom' follows nobody, nothing to re-target
    if (transitiveFollowId == null) return

    if (transitiveFollowId == who) return // Avoid setting cyclic dependency

    // Start re-targeting
    myFollowers[who] = transitiveFollowId

    // Only one hop is taken: the target's own target is read once and never followed further.
    onFollowingRetargeted(transitiveFollowId, who, whomUser)
  }

  /**
   * Throws if who is not registered; removing a client that follows nobody leaves the map
   * unchanged.
   */
  fun unregisterFollower(who: ClientId) {
    val stringKey = 43309501400451L.toInt()
    assertIsDispatchThread()

    val user = getUser(who)

    LOG.info(
      decryptString(-948825886, 948823933, stringKey) + user.name +
      decryptString(-948825883, -948821653, stringKey) + who +
      decryptString(-948825884, -948810249, stringKey)
    )

    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)
  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  /**
   * Checks only the direct link, so a client following nobody is never following anyone.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

  /**
   * True only when each client directly follows the other.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean =
    isFollowing(user1, user2) && isFollowing(user2, user1)

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * Linear scan over all follow links that returns direct followers only.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers.entries.filter { (_, client) -> client == whom }.map { (client, _) -> client }
  }
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filterNot { it == ClientId.localId }
  }

  companion object {
    // Per-position masks for unpacking the encrypted string table
    private val STRING_MASKS = intArrayOf(122, 73, 19, 67, 122, 24, 31)

    // Start shift chosen by the first character of an encrypted string
    private val STRING_SHIFTS = intArrayOf(
      7, 136, 200, 204, 98, 121, 85, 87, 93, 11,
      153, 167, 119, 123, 202, 13, 143, 122, 247, 100,
      120, 147, 177, 61, 18, 157, 158, 212, 150, 233,
      192, 210, 5, 95, 195, 235, 253, 19, 90, 76,
      189, 237, 171, 92, 53, 183, 84, 175, 26, 24,
      245, 130, 215, 152, 21, 6, 83, 2, 243, 89,
      144, 10, 164, 213, 244, 191, 67, 133, 73, 230,
      0, 197, 138, 231, 54, 187, 155, 223, 227, 188,
      113, 56, 82, 102, 128, 118, 173, 168, 198, 149,
      15, 91, 64, 146, 207, 185, 110, 80, 163, 141,
      140, 209, 205, 211, 111, 22, 43, 127, 222, 27,
      156, 254, 20, 70, 162, 217, 190, 72, 75, 225,
      174, 55, 206, 33, 78, 135, 239, 241, 57, 139,
      224, 228, 214, 51, 28, 160, 94, 219, 115, 184,
      240, 38, 30, 165, 104, 218, 114, 40, 246, 77,
      1, 48, 116, 3, 186, 105, 169, 103, 39, 251,
      106, 196, 49, 59, 134, 125, 109, 236, 248, 68,
      194, 101, 142, 154, 170, 180, 81, 179, 203, 69,
      178, 249, 25, 131, 242, 35, 208, 41, 145, 36,
      12, 148, 71, 220, 126, 97, 50, 234, 47, 229,
      23, 16, 132, 124, 151, 32, 159, 88, 79, 221,
      137, 176, 117, 45, 96, 172, 29, 17, 112, 58,
      226, 99, 108, 14, 216, 74, 107, 199, 201, 34,
      46, 63, 8, 42, 65, 238, 129, 37, 182, 255,
      4, 52, 181, 232, 252, 31, 166, 161, 66, 9,
      250, 44, 193, 86, 62, 60
    )

    /**
     * Companion properties initialise in declaration order, so STRING_MASKS must come before this
     * call, which reads it.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Caches decoded texts by slot; its size matches the 33 entries of the unpacked table.
     */
    private val decryptedStrings = arrayOfNulls<String>(33)

    fun getInstance(project: Project): FollowMeManager {
      return project.service()
    }

    private val LOG = logger<FollowMeManager>()

    // The table is stored in two packed blobs; every chunk after the first one is preceded by its length
    private fun unpackStrings(): Array<String?> {
      // Decoded chunks fill this array in order; together the blobs must hold no more than 33
      // chunks.
      val strings = arrayOfNulls<String>(33)
      var count = 0
      val blobs = arrayOf(",\u001fE\u0015,NI,\u0001,\u0001,\u0001,\u001c\u000b+L\u008b\u0093¿\u009e\u0001îßc\u008cª\u0087óyíï\u0015Æáz\u0005p\u008d¥ÙÇ\u0010\u00a0mÜ\u008c\u0090:Ñ]×D\u0092æ\u009eÙ.\u0093\u0005dÅ\u000eyV\u0001,", "ågNq\u0082°Öì\u009c¬}Ø\u000c\u0001\u001b\u0017ÿî>z²»SÝ¶\u008b\u0097\u001f_\u0085\u0015u[É\u00a0\u00085\u009a\u0094\u0001\u001b\u0001\u001b\u001dôXºß_\u000c\u0002[\u0095lÁc¥¤kOÍW\u00156ju\u008dÿ~¬*\u0024\u008c\u0005ðZât\u0097\u0009bÛgÆâH:\u000a³\u0009{QB¼\u0084SlØ¤\u0009hW&WÊz?L\u0013\u0001\u001b\u0005-\u009cY¬à\u0009 ø/¢ëÄ\u001b\u009b\u0097\u0012tè¸?¿_\u0086²©¾.3a\u0082ù+®\u0016\u0001\u001b\u0001\u001b\u0001\u001b\u0001\u001b\u0001\u001b\u0001\u001b\u0001\u001b\u0018m§QËáf\u0001ëÃPÿ\u008a=z¿\u007fi\u008fw3(}f\u0001\u0012A³Ãà\u0001ö²\u00ad¾[+\u0011ÆÕÌ\u0094\u0090+\u0009 //Xë\u009b\u001bp\u0097")
      val firstChunkLengths = intArrayOf(8, 13)
      val blobKeys = intArrayOf(46, 25)
      for (blob in blobs.indices) {
        val packed = blobs[blob]
        var chunkLength = firstChunkLengths[blob]
        // position starts at -1 because it is incremented before each read; after a chunk it rests
        // on the next length character, and the increment skips it.
        var position = -1
        while (true) {
          position++
          val chars = packed.substring(position, position + chunkLength).toCharArray()
          for (j in chars.indices) {
            // Each character is XORed with the blob key combined with a mask picked by its index
            // modulo 7.
            chars[j] = (chars[j].code xor (blobKeys[blob] xor STRING_MASKS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += chunkLength
          if (position >= packed.length) break
          chunkLength = packed[position].code
        }
      }
      return strings
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of the three values XORed together and must fall between 0 and
      // 32 to index the tables.
      val slot = (index xor key xor 0x5572) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first character's low byte chooses the start shift applied to both running key bytes.
      val shift = STRING_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      var low = (mixed and 0xff) - shift
      // Wraps a negative difference into 0..255; for example a byte of 10 with shift 20 gives -10,
      // then 246.
      if (low < 0) low += 256
      var high = ((mixed and 0xffff) ushr 8) - shift
      if (high < 0) high += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor low).toChar()
          // The even-position key byte is rotated right by 3 within 8 bits and mixed with the
          // decoded character, so each even character depends on the ones before it; for example
          // 0x01 rotates to 0x20.
          low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor high).toChar()
          // Odd positions use the second key byte in the same way, independently of the even
          // chain.
          high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The interned result is cached, so later calls for the same slot return it without decoding
      // again.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
