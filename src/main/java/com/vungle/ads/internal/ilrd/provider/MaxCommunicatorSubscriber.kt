/*
 * Forwards AppLovin MAX revenue messages as ILRD events. register applies an optional configured
 * subscriber id, subscribes this singleton to the max_revenue_events topic and keeps the
 * communicator so unregister can unsubscribe from the same instance. A message is ignored unless
 * the max provider is enabled and it carries a data Bundle. buildEvent maps the Bundle's entries
 * onto event fields and leaves the remaining keys to the extra JSON.
 */
package com.vungle.ads.internal.ilrd.provider

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.ilrd.IlrdEventFactory
import com.vungle.ads.internal.protos.Ilrd

/**
 * AppLovin MAX 수익 이벤트(max_revenue_events) 를 ILRD 이벤트로 전달하는 구독자.
 */
internal object MaxCommunicatorSubscriber : AppLovinCommunicatorSubscriber {

    /**
     * Bundle keys consumed by buildEvent's dedicated setters, kept out of the extra JSON.
     */
    private val knownKeys = setOf(
        "id",
        "network_name",
        "max_ad_unit_id",
        "third_party_ad_placement_id",
        "ad_format",
        "creative_id",
        "ad_review_creative_id",
        "revenue",
        "precision",
        "revenue_event",
    )

    /**
     * MAX 메시지에 함께 전달되는 부가 키 — [knownKeys] 와 함께 sourceExtraJson 에서 제외된다.
     */
    private val excludedKeys = setOf(
        "ad_view",
        "video_view",
        "country_code",
        "network_placement",
    )
    /**
     * register replaces this default with a non-blank configured identifier before subscribing.
     */
    @Volatile private var communicatorId: String = "insights"

    /**
     * Read once when the object is initialised and stamped on every event.
     */
    private val mediationSdkVersion = AppLovinSdk.VERSION

    @Volatile private var communicator: AppLovinCommunicator? = null

    fun register(context: Context) {
        ConfigManager.getSourceIdentifier("max")
            ?.takeIf { it.isNotBlank() }
            ?.let { communicatorId = it }
        // The no-argument lookup is tried first; only if it throws is the instance obtained with
        // the application context.
        val comm = runCatching { AppLovinCommunicator.getInstance() }
            .getOrElse { AppLovinCommunicator.getInstance(context.applicationContext) }
        comm.subscribe(this, "max_revenue_events")
        // Stored only after subscribe returns, so a throwing subscribe leaves the previous value.
        communicator = comm
    }

    fun unregister() {
        // Does nothing when register never ran or the field was already cleared.
        communicator?.unsubscribe(this, "max_revenue_events")
        communicator = null
    }

    override fun getCommunicatorId() = communicatorId

    override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
        // 콜백 처리 중 발생한 예외는 AppLovin 으로 전파하지 않고 무시한다.
        try {
            if (!ConfigManager.isProviderEnabled("max")) return
            val messageData = message.messageData ?: return
            IlrdEventFactory.emit("max") { buildEvent(messageData) }
        } catch (_: Throwable) {}
    }

    fun buildEvent(bundle: Bundle): Ilrd.IlrdEvent.Builder {
        // Missing keys and null values give an empty string; other values use toString, so an
        // Integer 5 becomes "5".
        fun stringExtra(key: String) = bundle.get(key)?.toString().orEmpty()

        return IlrdEventFactory.newEvent("max", mediationSdkVersion)
            .setSourceEventId(stringExtra("id"))
            .setSourceAdUnitId(stringExtra("max_ad_unit_id"))
            .setSourceAdFormat(stringExtra("ad_format"))
            .setSourceExtraJson(
                ExtraJsonUtil.build(
                    bundle.keySet(),
                    knownKeys + excludedKeys,
                    BundleValueLookup(bundle),
                )
            )
            .setNetwork(stringExtra("network_name"))
            .setNetworkPlacement(stringExtra("third_party_ad_placement_id"))
            .setNetworkCreativeId(stringExtra("creative_id").ifEmpty { stringExtra("ad_review_creative_id") })
            .setRevenueUsd(
                when (val value = bundle.get("revenue")) {
                    is Number -> value.toDouble()
                    // Any Number is widened to Double; a string "0.0012" parses to 0.0012, while
                    // "n/a" or a missing key gives -1.0.
                    null -> -1.0
                    else -> value.toString().toDoubleOrNull() ?: -1.0
                }
            )
            .setRevenuePrecision(stringExtra("precision"))
            .setRevenueEvent(stringExtra("revenue_event"))
    }

    /**
     * [Bundle] 에서 키에 해당하는 값을 읽는다.
     */
    private class BundleValueLookup(private val bundle: Bundle) : (String) -> Any? {
        /**
         * Lets ExtraJsonUtil read Bundle values by key.
         */
        override fun invoke(key: String): Any? = bundle.get(key)
    }
}
