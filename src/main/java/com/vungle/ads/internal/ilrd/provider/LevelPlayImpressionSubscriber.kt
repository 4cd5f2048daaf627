/*
 * Forwards LevelPlay impression callbacks as ILRD events. register stores the SDK version and an
 * optional configured listener id in shared volatile fields. It then attaches this singleton
 * through the newer listener API, or through the older revenue-listener API if that call throws,
 * and unregister undoes it the same way. Each callback checks that the levelplay provider is
 * enabled, then passes emit a lambda that maps the impression onto a new event builder.
 */
package com.vungle.ads.internal.ilrd.provider

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.ilrd.IlrdEventFactory
import com.vungle.ads.internal.protos.Ilrd
import org.json.JSONObject

/**
 * LevelPlay 노출 데이터를 ILRD 이벤트로 전달하는 리스너.
 */
internal object LevelPlayImpressionSubscriber : LevelPlayImpressionDataListener {

    /**
     * Keys that buildEvent maps to dedicated event fields, so they are kept out of the extra JSON.
     */
    private val knownKeys = setOf(
        "auctionId",
        "mediationAdUnitId",
        "adFormat",
        "adNetwork",
        "instanceId",
        "creativeId",
        "instanceName",
        "revenue",
        "precision",
        "lifetimeRevenue",
    )

    /**
     * LevelPlay impressionData 최상위 키 중 별도로 분류된 키 — [knownKeys] 와 함께
     * sourceExtraJson 에서 제외된다.
     */
    private val excludedKeys = setOf(
        "country",
        "ab",
        "temp",
    )
    /**
     * Only the older registration API receives this id, and register replaces the default with a
     * non-blank configured identifier.
     */
    @Volatile private var listenerId: String = "insights"
    @Volatile private var sdkVersion: String = ""

    /**
     * 신규 API 인 addImpressionDataListener 호출이 실패하면
     * 구 API 인 addImpressionLevelRevenueListener 로 등록한다.
     */
    fun register() {
        // Stays empty if getSdkVersion throws, and every later event carries this value.
        sdkVersion = runCatching { LevelPlay.getSdkVersion() }.getOrDefault("")
        ConfigManager.getSourceIdentifier("levelplay")
            ?.takeIf { it.isNotBlank() }
            ?.let { listenerId = it }
        // Any Throwable from the newer call is caught and becomes false, which sends registration
        // to the older API.
        val added = runCatching {
            LevelPlay.addImpressionDataListener(this)
            true
        }.getOrDefault(false)
        if (!added) {
            LevelPlay.addImpressionLevelRevenueListener(this, listenerId)
        }
    }

    fun unregister() {
        val removed = runCatching {
            LevelPlay.removeImpressionDataListener(this)
            true
        }.getOrDefault(false)
        if (!removed) {
            LevelPlay.removeImpressionLevelRevenueListener(this)
        }
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        // 콜백 처리 중 발생한 예외는 LevelPlay 로 전파하지 않고 무시한다.
        try {
            // Checked on every impression rather than once at registration.
            if (!ConfigManager.isProviderEnabled("levelplay")) return
            IlrdEventFactory.emit("levelplay") { buildEvent(impressionData) }
        } catch (_: Throwable) {}
    }

    /**
     * Missing string fields become empty strings and a missing revenue becomes -1.0;
     * lifetimeRevenue comes from allData, where optDouble also gives -1.0 when the key is absent
     * or not numeric.
     */
    private fun buildEvent(data: LevelPlayImpressionData): Ilrd.IlrdEvent.Builder {
        val allData = data.allData
        return IlrdEventFactory.newEvent("levelplay", sdkVersion)
            .setSourceEventId(data.auctionId.orEmpty())
            .setSourceAdUnitId(data.mediationAdUnitId.orEmpty())
            .setSourceAdFormat(data.adFormat.orEmpty())
            .setSourceExtraJson(buildSourceExtraJson(allData))
            .setNetwork(data.adNetwork.orEmpty())
            .setNetworkPlacement(data.instanceId.orEmpty())
            .setNetworkCreativeId(data.creativeId.orEmpty())
            .setNetworkInstanceName(data.instanceName.orEmpty())
            .setRevenueUsd(data.revenue ?: -1.0)
            .setRevenuePrecision(data.precision.orEmpty())
            .setLifetimeRevenue(allData.optDouble("lifetimeRevenue", -1.0))
    }

    /**
     * Passes every top-level key of allData, with the union of knownKeys and excludedKeys as the
     * set to leave out.
     */
    private fun buildSourceExtraJson(allData: JSONObject): String {
        return ExtraJsonUtil.build(allData.keys().asSequence().asIterable(), knownKeys + excludedKeys,
            ExtraJsonValueFilter(allData))
    }
}
