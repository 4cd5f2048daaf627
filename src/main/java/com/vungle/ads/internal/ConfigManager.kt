package com.vungle.ads.internal

import org.json.JSONObject

/**
 * Holds the SDK's config, handed over once it is fetched. The ILRD part of it reads:
 * {"ilrd": {"url": "...", "providers": {"levelplay": {"enabled": true, "identifier": "..."}}}}
 */
internal object ConfigManager {

    @Volatile private var ilrd: JSONObject? = null

    fun initWithConfig(config: JSONObject) {
        ilrd = config.optJSONObject("ilrd")
    }

    /** The back end address of ILRD events, or null when the config gives none. */
    fun getIlrdUrl(): String? = ilrd?.optString("url")?.takeIf { it.isNotEmpty() }

    fun getSourceIdentifier(source: String): String? =
        provider(source)?.takeUnless { it.isNull("identifier") }?.optString("identifier")

    fun isProviderEnabled(source: String): Boolean = provider(source)?.optBoolean("enabled") ?: false

    private fun provider(source: String) = ilrd?.optJSONObject("providers")?.optJSONObject(source)
}
