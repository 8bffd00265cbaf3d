/*
 * Assigns each user one of eight colour buckets, preferring the bucket that the user's name hashes
 * to.
 */
package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val COLOR_BUCKETS = 8

  // A user's own bucket comes from the name; when it is taken the next free one is used, and when all are taken the own one again
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: Collection<Int>): Int {
    // floorMod keeps a negative hash code inside 0..7.
    val ownBucket = Math.floorMod(userName.hashCode(), COLOR_BUCKETS)
    // Own bucket 6 with 6 and 7 taken tries 6, 7, 0 in turn and returns 0.
    return (0 until COLOR_BUCKETS).map { (ownBucket + it) % COLOR_BUCKETS }.firstOrNull { it !in occupiedBuckets } ?: ownBucket
  }
}
