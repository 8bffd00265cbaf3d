/*
 * Gives the usage-statistics balloon collector the id string of every
 * CWMHostNotifications.DisplayId constant.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

internal class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): MutableList<String> {
    // Builds a fresh mutable list each call, with ids in enum declaration order.
    return CWMHostNotifications.DisplayId.values().mapTo(mutableListOf()) { it.value }
  }
}
