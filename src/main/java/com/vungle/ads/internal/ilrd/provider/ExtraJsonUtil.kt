package com.vungle.ads.internal.ilrd.provider

import org.json.JSONObject

internal object ExtraJsonUtil {

    /** The JSON object text of each key that is not excluded and whose looked-up value is not null. */
    fun build(keys: Iterable<String>, excludedKeys: Set<String>, lookup: (String) -> Any?): String {
        val json = JSONObject()
        for (key in keys) {
            if (key in excludedKeys) continue
            lookup(key)?.let { json.put(key, it) }
        }
        return json.toString()
    }
}

/** Looks keys up in LevelPlay's allData, giving JSON null as null. */
internal class ExtraJsonValueFilter(private val allData: JSONObject) : (String) -> Any? {
    override fun invoke(key: String): Any? = allData.opt(key).takeUnless { it == JSONObject.NULL }
}
