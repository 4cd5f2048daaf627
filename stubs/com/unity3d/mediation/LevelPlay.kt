// Stand-in for LevelPlay's SDK (the mediation SDK, not rebuilt here): the listener calls that this
// project makes, and the host's part, which delivers an impression to the listeners registered.
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

object LevelPlay {

    /** False acts as an older LevelPlay, whose newer listener calls throw. */
    var hasImpressionDataListenerApi = true

    private val listeners = mutableSetOf<LevelPlayImpressionDataListener>()

    /** The listeners added with the legacy call, each with its id. */
    val legacyListeners = mutableMapOf<LevelPlayImpressionDataListener, String>()

    fun getSdkVersion() = "stand-in"

    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) = newerApi().add(listener)

    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) = newerApi().remove(listener)

    fun addImpressionLevelRevenueListener(listener: LevelPlayImpressionDataListener, id: String) {
        legacyListeners[listener] = id
    }

    fun removeImpressionLevelRevenueListener(listener: LevelPlayImpressionDataListener) {
        legacyListeners.remove(listener)
    }

    fun deliverImpression(data: LevelPlayImpressionData) =
        (listeners + legacyListeners.keys).forEach { it.onImpressionSuccess(data) }

    private fun newerApi() = if (hasImpressionDataListenerApi) listeners else throw NoSuchMethodError()
}
