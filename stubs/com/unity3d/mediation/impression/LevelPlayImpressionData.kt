// Stand-in for LevelPlay's impression data and listener (the mediation SDK, not rebuilt here): the
// data is made from a JSONObject, whose keys its typed accessors read.
package com.unity3d.mediation.impression

import org.json.JSONObject

class LevelPlayImpressionData(val allData: JSONObject) {
    val auctionId get() = string("auctionId")
    val mediationAdUnitId get() = string("mediationAdUnitId")
    val adFormat get() = string("adFormat")
    val adNetwork get() = string("adNetwork")
    val instanceId get() = string("instanceId")
    val creativeId get() = string("creativeId")
    val instanceName get() = string("instanceName")
    val precision get() = string("precision")
    val revenue get() = if (allData.isNull("revenue")) null else allData.optDouble("revenue")

    private fun string(key: String) = if (allData.isNull(key)) null else allData.optString(key)
}

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
