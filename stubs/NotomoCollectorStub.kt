// Stand-in for the Notomo error-telemetry collector at https://notomo.example, where Notomo posts
// each NotomoPayload as JSON to /api/event. It is served under that name by the gateway stand-in's
// server (GatewayStub.host), keeps every report it takes and, when a run asks, answers the next
// posts with an error status (5xx: the app should send again later; 4xx: it should drop the report).
package com.garlavio.door.stubs

import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.json.JSONObject

class NotomoCollectorStub private constructor() {
    data class Post(val status: Int, val payload: JSONObject)

    private val posts = mutableListOf<Post>()
    private val refusals = ArrayDeque<Int>()

    /** Every report posted to /api/event, with the status it was answered, oldest first (copies). */
    val log: List<Post> get() = synchronized(this) { posts.toList() }

    /** The reports taken (answered 202), oldest first. */
    val received: List<JSONObject> get() = log.filter { it.status == 202 }.map { it.payload }

    /** The next [times] posts are answered [status] (e.g. 503 or 400) and not taken. */
    fun refuse(status: Int, times: Int = 1): Unit = synchronized(this) { repeat(times) { refusals.addLast(status) } }

    private fun answer(r: RecordedRequest): MockResponse = synchronized(this) {
        if (r.method != "POST" || r.url.encodedPath != "/api/event") return reply(404)
        val payload = runCatching { JSONObject(r.body?.utf8().orEmpty()) }.getOrNull() ?: return reply(400)
        val status = refusals.removeFirstOrNull() ?: 202
        posts += Post(status, payload)
        reply(status)
    }

    private fun reply(status: Int) = MockResponse.Builder().code(status).setHeader("Cache-Control", "no-store").build()

    companion object {
        const val HOST = "notomo.example"

        /** A fresh collector (nothing kept, nothing refused) serving [HOST] on this JVM's gateway stand-in. */
        @JvmStatic
        fun start(gateway: GatewayStub = GatewayStub.start()): NotomoCollectorStub =
            NotomoCollectorStub().also { gateway.host(HOST) { r -> it.answer(r) } }
    }
}
