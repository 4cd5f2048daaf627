package com.vungle.ads.internal.ilrd

import android.util.Log
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.protos.Ilrd
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

internal object IlrdEventFactory {

    private val executor = Executors.newSingleThreadExecutor()

    fun newEvent(source: String, sdkVersion: String): Ilrd.IlrdEvent.Builder =
        Ilrd.IlrdEvent.newBuilder().setSource(source).setSourceSdkVersion(sdkVersion)

    /**
     * Builds the event and POSTs it to the config's ILRD address off the calling thread, in call order.
     * Nothing is sent while the config gives no address; a failure is only logged.
     */
    fun emit(source: String, block: () -> Ilrd.IlrdEvent.Builder) {
        val url = ConfigManager.getIlrdUrl() ?: return
        executor.execute {
            try {
                post(url, block().build().toByteArray())
            } catch (e: Throwable) {
                Log.w("IlrdEventFactory", "$source ILRD event not sent", e)
            }
        }
    }

    private fun post(url: String, body: ByteArray) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
        } finally {
            connection.disconnect()
        }
    }
}
