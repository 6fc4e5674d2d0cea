/*
 * Builds error reports from a visitor ID kept in shared preferences and a session ID made fresh
 * for each process, then sends them on one daemon thread. report schedules delivery with delayed
 * retries. install also chains a crash handler that waits up to three seconds for a direct send.
 * send maps the HTTP outcome to sent, retry or discard.
 */
package com.garlavio.door.telemetry

import android.content.Context
import android.os.Build
import com.garlavio.door.core.newOpaqueID
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Error telemetry: scrubbed reports (NotomoPayload) posted to the collector off the main thread.
 * A report sent before install is dropped.
 */
object Notomo {
    private const val ENDPOINT = "https://notomo.example/api/event"
    private const val VERSION = "0.3.3"
    private const val BUILD = 12
    private const val ATTEMPTS = 3
    /**
     * This ID is generated once per process, so all reports from one run share it.
     */
    private val session = newOpaqueID()
    private val http by lazy { OkHttpClient.Builder().followRedirects(false).callTimeout(15, TimeUnit.SECONDS).build() }
    /**
     * One thread sends reports one at a time, in order, and as a daemon it does not keep the JVM
     * alive.
     */
    private val sender: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "notomo").apply { isDaemon = true }
    }
    @Volatile
    private var visitor: String? = null

    fun install(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences("notomo", Context.MODE_PRIVATE)
        // The first install saves a new random visitor ID; later installs reuse it.
        visitor = preferences.getString("visitor", null) ?: newOpaqueID().also {
            preferences.edit().putString("visitor", it).apply()
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
            // The crash report gets a short while to leave before the previous handler ends the
            // process.
            runCatching { sender.submit<NotomoSendResult> { send(payload("android_crash", "Application", failure, null)) }.get(3, TimeUnit.SECONDS) }
            previous?.uncaughtException(thread, failure)
        }
    }

    fun report(event: String, path: String, failure: Throwable? = null, elapsedMillis: Long? = null) {
        if (visitor == null) return
        deliver(payload(event, path, failure, elapsedMillis), 1)
    }

    private fun payload(event: String, path: String, failure: Throwable?, elapsedMillis: Long?): JSONObject =
        NotomoPayload.build(
            event, path, visitor.orEmpty(), session, VERSION, BUILD, "Android ${Build.VERSION.RELEASE}", Build.MODEL.orEmpty(),
            failure, elapsedMillis,
        )

    // A report the collector could not take now is sent again later, 30 s more each time.
    private fun deliver(payload: JSONObject, attempt: Int) {
        sender.schedule({
            if (send(payload) == NotomoSendResult.RETRY && attempt < ATTEMPTS) deliver(payload, attempt + 1)
        }, if (attempt == 1) 0L else 30L * (attempt - 1), TimeUnit.SECONDS)
    }

    internal fun send(payload: JSONObject): NotomoSendResult = try {
        val request = Request.Builder().url(ENDPOINT)
            .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        // use closes the response whatever its status code.
        http.newCall(request).execute().use {
            when (it.code) {
                in 200..299 -> NotomoSendResult.SENT
                // Timeouts, rate limits and server errors may succeed later; any other code,
                // including a redirect, which is not followed, is discarded.
                408, 429, in 500..599 -> NotomoSendResult.RETRY
                else -> NotomoSendResult.DISCARD
            }
        }
    } catch (failure: IOException) {
        // Only I/O failures lead to a retry; any other exception leaves send.
        NotomoSendResult.RETRY
    }
}
