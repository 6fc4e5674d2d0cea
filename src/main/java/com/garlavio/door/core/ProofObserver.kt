/*
 * Sends a proof string to an observer endpoint as a JSON POST over a raw socket and reports
 * whether the JSON reply says it was observed. observeProof checks its inputs, writes a hand-built
 * HTTP/1.1 request, then reads the status line, the headers and a body framed by chunked encoding,
 * Content-Length or connection close. One deadline set at entry is shared through remainingMillis
 * by the connect and by every single-byte read, so the whole exchange is bounded by four seconds.
 * A non-200 status yields false, malformed or oversized responses throw InvalidResponse, and an
 * expired deadline throws NetworkRequired.
 */
package com.garlavio.door.core

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val proofObserverTimeoutMillis = 4_000

internal suspend fun observeProof(
    url: String,
    proof: String,
): Boolean = withContext(Dispatchers.IO) {
    // Both the URL and the proof are checked before any connection is opened, so a rejected input
    // never reaches the network.
    if (!validObserverURL(url) || !proof.matches(SECRET)) {
        throw DoorFailure.InvalidResponse()
    }
    val endpoint = URI(url)
    // This is an absolute deadline in nanoseconds; later steps derive their timeouts from it
    // instead of each starting a fresh four-second budget.
    val deadline = System.nanoTime() + proofObserverTimeoutMillis.toLong() * 1_000_000L
    Socket().use { socket ->
        socket.connect(
            InetSocketAddress(endpoint.host, endpoint.port),
            socket.remainingMillis(deadline),
        )
        // The proof goes through JSONObject so that quotes or backslashes in it are escaped, and
        // the Content-Length below is the byte count of this encoded body.
        val body = JSONObject().put("proof", proof).toString().toByteArray()
        val request = (
            "POST /observe HTTP/1.1\r\n" +
                "Host: ${endpoint.host}:${endpoint.port}\r\n" +
                "Content-Type: application/json\r\n" +
                "Cache-Control: no-store\r\n" +
                "Connection: close\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "\r\n"
            ).toByteArray(Charsets.US_ASCII)
        socket.getOutputStream().apply {
            write(request)
            write(body)
            flush()
        }
        val input = socket.getInputStream()
        // Total bytes read through readLine, capped to bound the status line, headers and chunk sizes.
        var headerBytes = 0
        fun readByte(): Int {
            // The read timeout is reset from the deadline before every byte, so a server that
            // trickles bytes slowly still runs into the shared limit.
            socket.soTimeout = socket.remainingMillis(deadline)
            return input.read()
        }

        // Lines must end in CRLF, and a bare LF or end of stream throws; the returned text leaves
        // out the CR. Every byte counts toward the shared 4096-byte limit, including chunk-size
        // and trailer lines.
        fun readLine(): String {
            val line = ByteArrayOutputStream()
            while (true) {
                headerBytes += 1
                if (headerBytes > 4096) {
                    throw DoorFailure.InvalidResponse()
                }
                when (val value = readByte()) {
                    -1 -> throw DoorFailure.InvalidResponse()
                    '\n'.code -> {
                        val bytes = line.toByteArray()
                        if (bytes.isEmpty() || bytes.last() != '\r'.code.toByte()) {
                            throw DoorFailure.InvalidResponse()
                        }
                        return bytes.copyOf(bytes.size - 1).toString(Charsets.US_ASCII)
                    }
                    else -> line.write(value)
                }
            }
        }

        fun exactBytes(
            bytes: ByteArrayOutputStream,
            count: Int,
        ) {
            // The 1024 cap applies to the payload total, so across chunks it bounds their sum
            // rather than each chunk. A negative count, which a signed hex size can produce, is
            // rejected here.
            if (count < 0 || bytes.size() + count > 1024) {
                throw DoorFailure.InvalidResponse()
            }
            repeat(count) {
                val value = readByte()
                if (value < 0) {
                    throw DoorFailure.InvalidResponse()
                }
                bytes.write(value)
            }
        }

        val status = readLine()
        // Only a 200 status counts; other statuses return false instead of throwing, so "HTTP/1.1
        // 204 No Content" gives false.
        if (!status.matches(Regex("""HTTP/1\.[01] 200(?: .*)?"""))) {
            return@use false
        }
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine()
            if (line.isEmpty()) {
                break
            }
            val separator = line.indexOf(':')
            if (separator <= 0) {
                throw DoorFailure.InvalidResponse()
            }
            val name = line.substring(0, separator).lowercase(Locale.ROOT)
            val value = line.substring(separator + 1).trim()
            // Names are lowercased before the put, so "Content-Length" and "content-length" in one
            // response count as a duplicate and throw.
            if (headers.put(name, value) != null) {
                throw DoorFailure.InvalidResponse()
            }
        }
        val payload = ByteArrayOutputStream()
        val contentLength = headers["content-length"]
        val transferEncoding = headers["transfer-encoding"]
        when {
            transferEncoding != null -> {
                // Chunked is the only transfer encoding accepted, and it cannot be combined with
                // Content-Length.
                if (!transferEncoding.equals("chunked", ignoreCase = true) || contentLength != null) {
                    throw DoorFailure.InvalidResponse()
                }
                while (true) {
                    // Chunk extensions after ';' are ignored, so the size line "1a;x=y" gives 26
                    // bytes.
                    val size = readLine().substringBefore(';').toIntOrNull(16)
                        ?: throw DoorFailure.InvalidResponse()
                    if (size == 0) {
                        // Skip trailer lines up to the terminating empty line.
                        while (readLine().isNotEmpty()) {
                        }
                        break
                    }
                    exactBytes(payload, size)
                    // The data of each chunk must be followed by exactly CRLF before the next size
                    // line.
                    if (readByte() != '\r'.code || readByte() != '\n'.code) {
                        throw DoorFailure.InvalidResponse()
                    }
                }
            }
            // With neither framing header, the body runs until the server closes the connection,
            // as the Connection: close request header asks. More than 1024 bytes throws.
            contentLength == null -> while (true) {
                val value = readByte()
                if (value < 0) {
                    break
                }
                if (payload.size() >= 1024) {
                    throw DoorFailure.InvalidResponse()
                }
                payload.write(value)
            }
            else -> exactBytes(payload, contentLength.toIntOrNull() ?: throw DoorFailure.InvalidResponse())
        }
        // optBoolean gives false when the key is absent. A payload that is not a JSON object,
        // including an empty one, makes the JSONObject constructor throw.
        JSONObject(payload.toString(Charsets.UTF_8.name())).optBoolean("observed")
    }
}

// Milliseconds left until the deadline; fails once it has passed.
private fun Socket.remainingMillis(deadline: Long): Int {
    // For example, 1.5 s after the deadline was set this returns 2500. The cap keeps the result no
    // larger than the full budget.
    val remaining = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
        .coerceAtMost(proofObserverTimeoutMillis)
    // Zero also fails, because a timeout of 0 would mean waiting forever, both for connect and for
    // soTimeout.
    if (remaining <= 0) {
        throw DoorFailure.NetworkRequired()
    }
    return remaining
}
