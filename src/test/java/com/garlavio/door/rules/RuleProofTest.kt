/*
 * Runs observeProof against a local socket that reads one HTTP request and writes back a fixed
 * reply. The reply is used to check the result and the request that was sent. The tests cover
 * plain and chunked bodies, non-200 statuses and framing that must be rejected as InvalidResponse.
 */
package com.garlavio.door.rules

import com.garlavio.door.core.DoorFailure
import com.garlavio.door.core.observeProof
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** observeProof against a one-shot observer on 127.0.0.1 that answers with canned bytes. */
class RuleProofTest {
    private val proof = "q".repeat(43)

    private class Exchange(val result: Result<Boolean>, val request: String)

    /**
     * The server uses an ephemeral port with a backlog of 1; its thread reads the head byte by
     * byte up to the blank line and the body by Content-Length, then writes the reply as
     * ISO-8859-1 bytes.
     */
    private fun observe(reply: String): Exchange {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            var request = ""
            val observer = thread {
                server.accept().use { socket ->
                    val input = socket.getInputStream()
                    val head = ByteArrayOutputStream()
                    while (!head.toString(Charsets.US_ASCII.name()).endsWith("\r\n\r\n")) {
                        // End of stream stops the loop, so a client that closes early cannot hang
                        // the observer.
                        head.write(input.read().takeIf { it >= 0 } ?: break)
                    }
                    val text = head.toString(Charsets.US_ASCII.name())
                    // The header name is matched case-sensitively, and a missing header counts as
                    // an empty body.
                    val length = Regex("Content-Length: ([0-9]+)").find(text)?.groupValues?.get(1)?.toInt() ?: 0
                    request = text + String(input.readNBytes(length), Charsets.UTF_8)
                    socket.getOutputStream().apply { write(reply.toByteArray(Charsets.ISO_8859_1)); flush() }
                }
            }
            val result = runCatching { runBlocking { observeProof("http://127.0.0.1:${server.localPort}/", proof) } }
            // The join is bounded at five seconds; request is read only after it, once the
            // observer thread has written it.
            observer.join(5_000)
            return Exchange(result, request)
        }
    }

    /**
     * Formats one chunk with a hex size; length equals the byte count only for ASCII text such as
     * these bodies.
     */
    private fun chunk(text: String) = "${text.length.toString(16)}\r\n$text\r\n"

    @Test
    fun okReplyGivesTheObservedFlagFromALengthOrChunkedBody() {
        // 17 is the byte length of {"observed":true}; the request must be a POST to /observe whose
        // JSON body carries the proof.
        val plain = observe("HTTP/1.1 200 OK\r\nContent-Length: 17\r\n\r\n{\"observed\":true}")
        assertTrue(plain.result.getOrThrow())
        assertTrue(plain.request.startsWith("POST /observe HTTP/1.1\r\n"))
        assertEquals(proof, JSONObject(plain.request.substringAfter("\r\n\r\n")).getString("proof"))

        // A lowercase header name is accepted; 18 bytes fits {"observed":false}.
        val notSeen = observe("HTTP/1.1 200 OK\r\ncontent-length: 18\r\n\r\n{\"observed\":false}")
        assertFalse(notSeen.result.getOrThrow())

        val chunked = observe(
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" +
                chunk("{\"obser") + "a;ext=1\r\nved\":true}\r\n" + "0\r\nX-Trailer: 1\r\n\r\n",
        )
        assertTrue(chunked.result.getOrThrow())
    }

    @Test
    fun anyStatusButOkIsNotObserved() {
        // Even a body saying observed true yields false when the status is 503.
        val result = observe("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 17\r\n\r\n{\"observed\":true}").result
        assertFalse(result.getOrThrow())
    }

    @Test
    fun ambiguousFramingOrBareLineFeedsAreInvalid() {
        // Refused: Content-Length together with chunked, bare line feeds throughout, one bare line
        // feed among CRLFs, and Content-Length repeated in another case.
        val replies = listOf(
            "HTTP/1.1 200 OK\r\nContent-Length: 17\r\nTransfer-Encoding: chunked\r\n\r\n" + chunk("{\"observed\":true}") + "0\r\n\r\n",
            "HTTP/1.1 200 OK\nContent-Length: 17\n\n{\"observed\":true}",
            "HTTP/1.1 200 OK\r\nContent-Length: 17\nX: 1\r\n\r\n{\"observed\":true}",
            "HTTP/1.1 200 OK\r\nContent-Length: 17\r\ncontent-length: 17\r\n\r\n{\"observed\":true}",
        )
        for (reply in replies) {
            val failure = observe(reply).result.exceptionOrNull()
            assertTrue("$reply -> $failure", failure is DoorFailure.InvalidResponse)
        }
    }
}
