package com.vungle.ads.internal.ilrd.provider

import android.os.Bundle
import backend.IlrdBackendStub
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.vungle.ads.internal.ConfigManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The example, kept out of the default run by its name: `mvn -q test -Dtest=IlrdExample`. */
@RunWith(RobolectricTestRunner::class)
class IlrdExample {

    @Test
    fun run() = IlrdBackendStub().use { backend ->
        ConfigManager.initWithConfig(JSONObject("""{"ilrd": {"url": "${backend.url}", "providers": {
            "levelplay": {"enabled": true, "identifier": "example"}, "max": {"enabled": true, "identifier": "example"}}}}"""))
        LevelPlayImpressionSubscriber.register()
        // This has to come before the publish below: `getInstance()` with no context throws until
        // a communicator exists, and registering with the context is what makes one here.
        MaxCommunicatorSubscriber.register(RuntimeEnvironment.getApplication())

        LevelPlay.deliverImpression(LevelPlayImpressionData(JSONObject("""{"auctionId": "auction-42",
            "adFormat": "REWARDED", "adNetwork": "ironSource", "revenue": 0.0021, "country": "DE", "segment": "payers"}""")))
        AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(Bundle().apply {
            putString("id", "max-7")
            putString("ad_review_creative_id", "review-3")
            putString("revenue", "0.0047")
            putString("keyword", "sports")
            putInt("waterfall_index", 2)
        }, "max_revenue_events"))

        // Events are posted on a background executor, so each `next()` waits up to 5 seconds.
        // `checkNotNull` fails the run if either event never arrives; which provider's event comes
        // first is not checked.
        repeat(2) { checkNotNull(backend.next()) }
        // `LevelPlay` and the communicator keep their subscribers for the whole process, so both
        // are removed before another test runs.
        LevelPlayImpressionSubscriber.unregister()
        MaxCommunicatorSubscriber.unregister()
    }
}
