// Stand-in for the presence observer on the clubhouse network: the plain HTTP/1.1 service that the
// gateway's network proof lists in observerURLs. POST /observe {"proof": …} answers
// {"observed": true} only when `observe` (the gateway stand-in) recognises a live proof it issued.
package com.garlavio.door.stubs

import java.io.Closeable
import java.net.InetAddress
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import org.json.JSONObject

class PresenceObserverStub(private val observe: (String) -> Boolean) : Closeable {
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "POST" || request.url.encodedPath != "/observe")
                    return MockResponse.Builder().code(404).body("{}").build()
                val proof = runCatching { JSONObject(request.body?.utf8() ?: "").getString("proof") }.getOrNull()
                    ?: return MockResponse.Builder().code(400).body("""{"observed":false}""").build()
                val seen = observe(proof)
                // observeProof sends Connection: close, so the connection ends with the answer.
                return MockResponse.Builder().setHeader("Content-Type", "application/json")
                    .body(JSONObject().put("observed", seen).toString())
                    .onResponseEnd(SocketEffect.CloseSocket()).build()
            }
        }
        server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0)
    }

    val port: Int get() = server.port

    /** The observer URL the gateway hands out, e.g. http://127.0.0.1:40123. */
    val url: String get() = "http://127.0.0.1:$port"

    override fun close() = server.close()
}
