// Stand-in of the IDE host's usage statistics: the balloon ids that plug-ins declare.
package com.intellij.internal.statistic.collectors.fus.ui

import com.intellij.openapi.project.PluginXml

interface BalloonIdsHolder {
  fun getBalloonIds(): MutableList<String>

  companion object {
    /** The ids that usage statistics accept: those of every holder that the descriptor registers. */
    fun allBalloonIds(): List<String> =
      PluginXml.extensions("statistics.balloonIdsHolder").flatMap { (it as BalloonIdsHolder).getBalloonIds() }
  }
}
