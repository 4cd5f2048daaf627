/*
 * Tests the LevelPlay and MAX subscribers against the back end stub: which registration calls they
 * make, how host data maps onto `IlrdEvent` fields, and which inputs send nothing. `LevelPlay`,
 * the communicator and `ConfigManager` are process-wide, so every test starts from `setUp` and
 * `tearDown`. `setUp` resets them to enabled providers at the stub's address and a fresh host.
 * `tearDown` unregisters both subscribers and stops the server.
 */
package com.vungle.ads.internal.ilrd.provider

import android.os.Bundle
import backend.IlrdBackendStub
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.sdk.AppLovinSdk
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.protos.Ilrd
import java.io.Serializable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Events go out in call order: after a call that may send nothing, the next event is the one sent after. */
@RunWith(RobolectricTestRunner::class)
class IlrdProvidersTest {

    /**
     * A new stub on a free port for each test instance, so no events are left over between tests.
     */
    private val backend = IlrdBackendStub()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        configure(backend.url)
        LevelPlay.hasImpressionDataListenerApi = true
        // Null makes the next `getInstance(context)` build a new communicator with no subscribers.
        AppLovinCommunicator.current = null
    }

    @After
    fun tearDown() {
        LevelPlayImpressionSubscriber.unregister()
        MaxCommunicatorSubscriber.unregister()
        backend.close()
    }

    /**
     * `enabled` applies to both providers at once. The identifiers "lp" and "mx" are what the
     * registration tests expect to see. An empty `url` makes `getIlrdUrl` return null.
     */
    private fun configure(url: String, enabled: Boolean = true) = ConfigManager.initWithConfig(JSONObject("""{"ilrd":
        {"url": "$url", "providers": {"levelplay": {"enabled": $enabled, "identifier": "lp"}, "max": {"enabled": $enabled,
        "identifier": "mx"}}}}"""))

    private fun impression(json: String) = LevelPlay.deliverImpression(LevelPlayImpressionData(JSONObject(json)))

    /**
     * The cast lets a null value through, so a key can be present in the Bundle with no value.
     */
    private fun publish(vararg pairs: Pair<String, Any?>) = AppLovinCommunicator.getInstance().publish(
        AppLovinCommunicatorMessage(Bundle().apply { for ((k, v) in pairs) putSerializable(k, v as Serializable?) },
            "max_revenue_events"))

    /**
     * Fails the test with a null pointer error when no event arrives within 5 seconds.
     */
    private fun next() = backend.next()!!

    @Test
    fun levelPlayRegistersWithNewerApiElseLegacyUnderConfigIdentifier() {
        LevelPlayImpressionSubscriber.register()
        LevelPlayImpressionSubscriber.unregister()
        impression("""{"auctionId": "unregistered"}""")
        // With this off, `addImpressionDataListener` throws `NoSuchMethodError`. `register` is
        // expected to fall back to the legacy call, keyed by the config identifier.
        LevelPlay.hasImpressionDataListenerApi = false
        LevelPlayImpressionSubscriber.register()
        assertEquals("lp", LevelPlay.legacyListeners[LevelPlayImpressionSubscriber])
        impression("""{"auctionId": "legacy"}""")
        // The impression sent while unregistered must have produced nothing, or its event would be
        // read here first.
        assertEquals("legacy", next().sourceEventId)
        LevelPlayImpressionSubscriber.unregister()
        assertEquals(emptyMap<Any, String>(), LevelPlay.legacyListeners)
    }

    @Test
    fun levelPlayImpressionBecomesEvent() {
        LevelPlayImpressionSubscriber.register()
        impression("""{"auctionId": "a1", "mediationAdUnitId": "unit", "adFormat": "BANNER", "adNetwork": "net",
            "instanceId": "inst", "creativeId": "cr", "instanceName": "Bid", "revenue": 0.25, "precision": "BID",
            "lifetimeRevenue": 1.5, "country": "KR", "segment": "vip", "placement": null}""")
        // The extra JSON is expected to hold only "segment". The fields mapped to their own
        // setters and "country" are left out. "placement" is dropped because
        // `ExtraJsonValueFilter` turns JSON null into null and `build` skips it.
        assertEquals(Ilrd.IlrdEvent.newBuilder().setSource("levelplay").setSourceSdkVersion(LevelPlay.getSdkVersion())
            .setSourceEventId("a1").setSourceAdUnitId("unit").setSourceAdFormat("BANNER")
            .setSourceExtraJson("""{"segment":"vip"}""").setNetwork("net").setNetworkPlacement("inst")
            .setNetworkCreativeId("cr").setNetworkInstanceName("Bid").setRevenueUsd(0.25)
            .setRevenuePrecision("BID").setLifetimeRevenue(1.5).build(), next())

        // A null revenue and a non-numeric lifetime revenue are both expected to come out as -1.0.
        impression("""{"revenue": null, "lifetimeRevenue": "n/a"}""")
        next().let { assertEquals(listOf(-1.0, -1.0), listOf(it.revenueUsd, it.lifetimeRevenue)) }
    }

    @Test
    fun disabledProviderOrMissingAddressSendsNothing() {
        LevelPlayImpressionSubscriber.register()
        MaxCommunicatorSubscriber.register(context)
        configure(backend.url, enabled = false)
        impression("""{"auctionId": "disabled"}""")
        publish("id" to "disabled")
        // With no address, `emit` returns before anything is queued.
        configure("")
        impression("""{"auctionId": "no-address"}""")
        configure(backend.url)
        publish("id" to "sent")
        // Receiving "sent" first shows that the two disabled calls and the no-address call sent
        // nothing.
        assertEquals("sent", next().sourceEventId)
    }

    @Test
    fun maxSubscribesOnCommunicatorMadeFromContextAndUnsubscribes() {
        MaxCommunicatorSubscriber.register(context)
        // The communicator id is expected to be the config identifier for "max".
        assertEquals("mx", MaxCommunicatorSubscriber.getCommunicatorId())
        MaxCommunicatorSubscriber.unregister()
        publish("id" to "unsubscribed")
        MaxCommunicatorSubscriber.register(context)
        publish("id" to "m2")
        assertEquals("m2", next().sourceEventId)
    }

    @Test
    fun maxMessageBecomesEvent() {
        MaxCommunicatorSubscriber.register(context)
        publish("id" to "m1", "network_name" to "net", "max_ad_unit_id" to "unit", "third_party_ad_placement_id" to "pl",
            "ad_format" to "INTER", "creative_id" to "cr", "ad_review_creative_id" to "review", "revenue" to 0.5,
            "precision" to "exact", "revenue_event" to "imp", "ad_view" to "v",
            "country_code" to "KR", "waterfall" to 3, "empty" to null)
        // "creative_id" is used in place of "ad_review_creative_id" when both are present. Of the
        // extra keys, only "waterfall" is kept: "empty" has no value, and "country_code" and
        // "ad_view" are expected to be left out.
        assertEquals(Ilrd.IlrdEvent.newBuilder().setSource("max").setSourceSdkVersion(AppLovinSdk.VERSION)
            .setSourceEventId("m1").setSourceAdUnitId("unit").setSourceAdFormat("INTER")
            .setSourceExtraJson("""{"waterfall":3}""").setNetwork("net").setNetworkPlacement("pl")
            .setNetworkCreativeId("cr").setRevenueUsd(0.5).setRevenuePrecision("exact").setRevenueEvent("imp")
            .build(), next())
    }

    @Test
    fun maxRevenueAndCreativeFallbacksAndDroppedMessages() {
        MaxCommunicatorSubscriber.register(context)
        publish("revenue" to "0.0012", "ad_review_creative_id" to "review", "precision" to 7)
        // The string revenue is parsed to 0.0012. The creative id falls back to
        // "ad_review_creative_id" when "creative_id" is absent, and the numeric precision 7
        // becomes the string "7".
        next().let { assertEquals(listOf(0.0012, "review", "7"), listOf(it.revenueUsd, it.networkCreativeId, it.revenuePrecision)) }
        publish("revenue" to "n/a")
        publish()
        // An unparsable revenue and an empty message both give -1.0. The two `next()` calls run
        // left to right, in send order.
        assertEquals(listOf(-1.0, -1.0), listOf(next().revenueUsd, next().revenueUsd))

        // A message with no Bundle must not throw out of `publish` and must send no event.
        AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(null, "max_revenue_events"))
        // JSON holds no NaN: this event fails to build, is dropped, and nothing is thrown.
        publish("id" to "unbuildable", "extra" to Double.NaN)
        publish("id" to "after")
        assertEquals("after", next().sourceEventId)
    }
}
