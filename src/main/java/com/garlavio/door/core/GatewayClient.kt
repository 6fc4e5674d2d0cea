/*
 * Talks to the door gateway over HTTPS and a WebSocket: token renewal, browser, phone and
 * QR-enrollment sign-in, account and device records, Android push registration, local-network
 * proof, camera snapshots and door opening. Each REST call goes through request(), which builds
 * the URL from ORIGIN, adds no-store and an optional bearer token, and hands off to perform().
 * perform() reads a size-capped body on the IO dispatcher. request() then turns known status and
 * errorCode pairs into DoorFailure types. Public methods check their inputs before any network
 * call and check the parsed reply before returning it. Time comes from the injected now() clock in
 * seconds, and device metadata comes from the injected device() supplier.
 */
package com.garlavio.door.core

import com.garlavio.door.calls.CallCoordinator
import com.garlavio.door.calls.validJpeg
import com.garlavio.door.push.AndroidPushConfig
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The constructor takes an HTTP client, a device-metadata supplier and a clock; tests can swap any
 * of them, and the client is hardened again below whatever is passed in.
 */
class GatewayClient(
    http: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(25, TimeUnit.SECONDS)
        .build(),
    private val device: () -> DeviceMetadata? = { GatewayDeviceMetadata.current() },
    private val now: () -> Double = ::nowSeconds,
) : GatewayApi {
    // Rebuilds the supplied client with redirects, retries, cache and cookies turned off. An
    // injected client that enables any of these is overridden, so each request reaches ORIGIN
    // once, with no stored state.
    private val http = http.newBuilder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).cache(null).cookieJar(CookieJar.NO_COOKIES).build()
    // Built from the hardened client, so it inherits its settings. A timeout of zero turns off the
    // call and read limits for the long-lived event socket, and a ping every 20 seconds keeps the
    // link checked in their place.
    private val eventHttp = this.http.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build()

    // With no body this is a GET. A 200 reply that lacks "ok" still fails, because optBoolean
    // defaults to false.
    override suspend fun health() {
        val reply = request("/api/health")
        if (reply.code != 200 || !reply.json().optBoolean("ok")) throw DoorFailure.Unavailable()
    }

    override suspend fun refresh(refreshToken: String): DoorIdentity =
        renew("/api/auth/refresh", "refreshToken", refreshToken)

    override suspend fun recover(recoveryProof: String): DoorIdentity =
        renew("/api/auth/refresh/recover", "recoveryProof", recoveryProof)

    // Shared by refresh and recover. A secret that fails the SECRET pattern ends as SessionExpired
    // with no request sent. The returned identity must not be refresh-pending, must have a usable
    // refresh, and must expire strictly after now().
    private suspend fun renew(path: String, key: String, secret: String): DoorIdentity {
        if (!secret.matches(SECRET)) throw DoorFailure.SessionExpired()
        val reply = request(path, body = JSONObject().put(key, secret).withDevice())
        if (reply.code != 200) throw DoorFailure.InvalidResponse()
        val identity = DoorIdentity.fromJson(reply.json(), now())
        if (identity.refreshPending || !identity.hasUsableRefresh(now()) || identity.expiresAt <= now())
            throw DoorFailure.InvalidResponse()
        return identity
    }

    // The verifier stays on the device inside BrowserSignIn, and only its challenge is sent.
    // exchangeBrowserSignIn later proves possession of the verifier.
    suspend fun beginBrowserSignIn(): BrowserSignIn {
        val verifier = randomHex(32)
        val reply = request("/api/auth/browser/start", body = JSONObject().put("codeChallenge", challenge(verifier)))
        if (reply.code != 200) throw DoorFailure.Unavailable()
        val value = reply.json()
        val id = value.getString("requestId")
        val url = value.getString("browserURL")
        val expires = expiry(value.get("expiresAt"))
        // The URL must equal the expected sign-in address exactly, and the expiry must fall in
        // (now, now+360]. With now=1000, an expiresAt of 1360 passes and 1361 is rejected.
        if (!id.matches(OPAQUE_ID) ||
            url != "$ORIGIN/signin?request=$id" ||
            expires <= now() ||
            expires > now() + 360
        ) throw DoorFailure.InvalidResponse()
        return BrowserSignIn(id, url, expires, verifier)
    }

    // Returns null while the server answers 202 with pending=true, so the caller keeps polling
    // until it gets an identity or an exception. A 202 without pending counts as a rejection. An
    // expired sign-in fails before any network call.
    suspend fun exchangeBrowserSignIn(signIn: BrowserSignIn): DoorIdentity? {
        if (signIn.expiresAt <= now()) throw DoorFailure.Rejected("Browser sign-in expired. Start again.")
        val reply = request(
            "/api/auth/browser/exchange",
            body = JSONObject().put("requestId", signIn.requestID).put("codeVerifier", signIn.codeVerifier),
        )
        if (reply.code == 202 && reply.json().optBoolean("pending")) return null
        if (reply.code != 200) throw DoorFailure.Rejected("Browser sign-in was not accepted. Start again.")
        return DoorIdentity.fromJson(reply.json(), now())
    }

    // Returns the challenge ID that verifyPhone needs with the texted code. A number
    // normalizePhone cannot handle is rejected locally.
    suspend fun startPhoneVerification(phone: String): String {
        val normalized = normalizePhone(phone)
            ?: throw DoorFailure.Rejected("Enter 10 digits for Canada, or include + and the country code.")
        val reply = request("/api/auth/start", body = JSONObject().put("phone", normalized))
        if (reply.code != 200) throw DoorFailure.Rejected("Could not send a code. Check your number and try again shortly.")
        val challenge = reply.json().getString("challengeId")
        if (!challenge.matches(TOKEN)) throw DoorFailure.InvalidResponse()
        return challenge
    }

    // The QR enrollment's requestID and verifier are exchanged for a delegated identity.
    // currentToken, if given, goes along as the bearer.
    suspend fun enrollDevice(enrollment: DeviceEnrollment, currentToken: String? = null): DoorIdentity {
        val reply = request(
            "/api/auth/device/exchange",
            token = currentToken,
            body = JSONObject()
                .put("requestId", enrollment.requestID)
                .put("codeVerifier", enrollment.verifier)
                .withDevice(),
        )
        if (reply.code != 200) throw DoorFailure.Rejected("Enrollment was not accepted. Ask the administrator for a new QR.")
        val value = reply.json()
        // Both flags must be stated explicitly. A missing "admin" defaults to true and a missing
        // "delegated" defaults to false, so either omission rejects the reply.
        if (value.optBoolean("admin", true) || !value.optBoolean("delegated", false))
            throw DoorFailure.InvalidResponse()
        val identity = DoorIdentity.fromJson(value, now())
        if (identity.refreshPending || !identity.hasUsableRefresh(now()) || identity.expiresAt <= now())
            throw DoorFailure.InvalidResponse()
        return identity
    }

    // Whitespace around the code is trimmed, so " 123456 " is accepted. The challenge and code
    // formats are checked before any request.
    suspend fun verifyPhone(challengeID: String, code: String): PhoneSignIn {
        val clean = code.trim()
        if (!challengeID.matches(TOKEN) || !clean.matches(Regex("[0-9]{6}")))
            throw DoorFailure.Rejected("Enter the six-digit code from your text message.")
        val reply = request("/api/auth/verify", body = JSONObject().put("challengeId", challengeID).put("code", clean))
        if (reply.code != 200) throw DoorFailure.Rejected("The code was not accepted. Request a new code and try again.")
        val value = reply.json()
        // A passkey setup URL that does not match the exact origin and hex layout becomes null
        // rather than failing the sign-in.
        val setup = optionalString(value, "passkeySetupURL")?.takeIf {
            it.matches(Regex("${Regex.escape(ORIGIN)}/signin#enroll=[0-9a-f]{32}&verifier=[0-9a-f]{64}"))
        }
        return PhoneSignIn(DoorIdentity.fromJson(value, now()), setup)
    }

    suspend fun account(token: String): DoorAccount {
        val reply = request("/api/account", token)
        if (reply.code != 200) throw DoorFailure.InvalidResponse()
        val value = reply.json()
        val phone = value.getString("phone")
        val name = value.getString("name")
        if (!validPhone(phone) || !validName(name)) throw DoorFailure.InvalidResponse()
        return DoorAccount(
            phone = phone,
            name = name,
            admin = value.getBoolean("admin"),
            backgroundAlertsAvailable = if (value.has("backgroundAlertsAvailable")) {
                value.getBoolean("backgroundAlertsAvailable")
            } else {
                null
            },
        )
    }
    // Any parse error from AndroidPushConfig.parse becomes InvalidResponse, so callers see only
    // DoorFailure types.
    internal suspend fun androidPushConfig(token: String): AndroidPushConfig? {
        val reply = request("/api/push/android/config", token)
        if (reply.code != 200) throw DoorFailure.Unavailable()
        return try {
            AndroidPushConfig.parse(reply.json())
        } catch (e: Exception) {
            throw DoorFailure.InvalidResponse()
        }
    }

    // The installation ID and push token are checked locally first. The token must be 20 to 4096
    // characters from the listed set. Only then is the registration POSTed with device metadata.
    suspend fun registerAndroidPush(token: String, installationID: String, deviceToken: String) {
        if (!installationID.matches(OPAQUE_ID) ||
            deviceToken.length !in 20..4096 ||
            !deviceToken.matches(Regex("[A-Za-z0-9:_-]+"))
        ) throw DoorFailure.InvalidResponse()
        val reply = request(
            "/api/push/android/registrations",
            token,
            JSONObject()
                .put("installationID", installationID)
                .put("deviceToken", deviceToken)
                .withDevice(),
        )
        if (reply.code != 200 || !reply.json().optBoolean("ok")) throw DoorFailure.Unavailable()
    }

    // Adds a "device" object only when device() returns metadata; otherwise the body goes without
    // that key.
    private fun JSONObject.withDevice() = apply {
        device()?.let { put("device", it.toJson()) }
    }

    // A 404 means there is no device record for this token and gives null, not an error.
    suspend fun deviceDetails(token: String): DeviceDetails? {
        val reply = request("/api/devices/me", token)
        if (reply.code == 404) return null
        if (reply.code != 200) throw DoorFailure.InvalidResponse()
        return DeviceDetails.fromJson(reply.json())
    }

    // Invalid names are rejected locally with a message for the user. A saved rename returns the
    // updated record parsed from the reply.
    suspend fun renameDevice(token: String, name: String): DeviceDetails {
        if (!validDeviceName(name)) {
            throw DoorFailure.Rejected("Enter a device name of 1 to 80 characters without control characters.")
        }
        val reply = request("/api/devices/me/rename", token, JSONObject().put("deviceName", name))
        if (reply.code != 200) throw DoorFailure.Rejected("The device name could not be saved. Try again.")
        return DeviceDetails.fromJson(reply.json())
    }

    // Uses the same path as registration with DELETE. The body is required here, since request()
    // sets a method only when there is a body.
    suspend fun unregisterAndroidPush(token: String, installationID: String) {
        if (!installationID.matches(OPAQUE_ID)) throw DoorFailure.InvalidResponse()
        val reply = request(
            "/api/push/android/registrations",
            token,
            JSONObject().put("installationID", installationID),
            method = "DELETE",
        )
        if (reply.code != 200 || !reply.json().optBoolean("ok")) throw DoorFailure.Unavailable()
    }
    // The empty JSON body makes this a POST. The server returns a short-lived proof, valid for at
    // most 45 seconds, and one to eight observer URLs. Every URL must pass validObserverURL before
    // any is tried.
    suspend fun confirmNetwork(token: String) {
        val reply = request("/api/network/start", token, JSONObject())
        if (reply.code != 200) throw DoorFailure.NetworkRequired()
        val value = reply.json()
        val proof = value.getString("proof")
        val expires = expiry(value.get("expiresAt"))
        val observers = value.getJSONArray("observerURLs")
        if (!proof.matches(SECRET) || expires <= now() || expires > now() + 45 ||
            observers.length() !in 1..8) throw DoorFailure.InvalidResponse()
        val candidates = (0 until observers.length()).map { observers.getString(it) }
        if (candidates.any { !validObserverURL(it) }) throw DoorFailure.InvalidResponse()
        // Try each observer in turn until one sees the proof, while it is still valid.
        for (candidate in candidates) {
            // Checked before each attempt, so a slow observer that uses up the window stops the
            // loop instead of trying the rest with a dead proof.
            if (expires <= now()) throw DoorFailure.NetworkRequired()
            try {
                if (observeProof(candidate, proof)) return
            } catch (cancelled: CancellationException) { throw cancelled }
            catch (e: Exception) {}
        }
        throw DoorFailure.NetworkRequired()
    }

    // The capped size applies to the body. The gateway's capture header is parsed as an ISO
    // instant in seconds and must lie within [now-60, now+5]. The Content-Type is compared without
    // parameters, so "image/jpeg; charset=x" still matches.
    suspend fun captureLobbySnapshot(token: String): ByteArray {
        val reply = request("/api/camera", token, maximum = CallCoordinator.MAX_IMAGE_BYTES)
        val capturedAt = reply.capturedAt?.let { value ->
            runCatching { Instant.parse(value).toEpochMilli() / 1000.0 }.getOrNull()
        }
        if (reply.code != 200 || reply.contentType?.substringBefore(';')?.trim() != "image/jpeg" ||
            !validJpeg(reply.bytes) ||
            capturedAt == null || capturedAt < now() - 60 || capturedAt > now() + 5) {
            throw DoorFailure.InvalidResponse()
        }
        return reply.bytes
    }
    // Only the call ID format, a 200 status and JPEG validity are checked here. There is no
    // content-type or capture-time test.
    suspend fun captureCallSnapshot(token: String, callID: String): ByteArray {
        if (!validCallID(callID)) throw DoorFailure.InvalidResponse()
        val reply = request("/api/calls/$callID/camera", token, maximum = CallCoordinator.MAX_IMAGE_BYTES)
        if (reply.code != 200 || !validJpeg(reply.bytes)) throw DoorFailure.InvalidResponse()
        return reply.bytes
    }
    suspend fun openDoor(
        token: String,
        callID: String,
        commandID: String,
    ): DoorOpenResult {
        // Success needs all three of status 200, state "completed" and stage "dtmf_sent". Any
        // other mix ends in Rejected with the server's detail.
        val (result, code) = sendDoor(token, callID, commandID)
        if (code == 200 && result.state == "completed" && result.stage == "dtmf_sent") return result
        // Control characters are stripped and the text is cut to 180 characters before it is shown
        // to the user. An empty or blank detail falls back to a fixed message.
        val safeDetail = result.detail
            .filterNot(Char::isISOControl)
            .take(180)
            .ifBlank { "The door request was not confirmed." }
        throw DoorFailure.Rejected(safeDetail)
    }

    // Sends a door command for a call ID that cannot exist. request() throws on 401 and 403, so
    // reaching here means the token was accepted. The check passes only when the server fails with
    // 422 at the "binding" stage.
    suspend fun checkDoorAuthorization(token: String) {
        val callID = "builders-door-check-${newOpaqueID()}${newOpaqueID()}"
        val commandID = newOpaqueID()
        val (result, code) = sendDoor(token, callID, commandID)
        if (code != 422 || result.state != "failed" || result.stage != "binding") {
            throw DoorFailure.InvalidResponse()
        }
    }

    // The body is parsed whatever the status, because callers judge success from state and stage
    // alongside the code. A missing callId, commandId, state or stage throws org.json's
    // JSONException.
    private suspend fun sendDoor(
        token: String,
        callID: String,
        commandID: String,
    ): Pair<DoorOpenResult, Int> {
        if (!validCallID(callID) || !commandID.matches(OPAQUE_ID)) {
            throw DoorFailure.InvalidResponse()
        }
        val reply = request(
            "/api/calls/$callID/answer-and-open",
            token,
            JSONObject().put("commandId", commandID),
        )
        val value = reply.json()
        val result = DoorOpenResult(
            callID = value.getString("callId"),
            commandID = value.getString("commandId"),
            state = value.getString("state"),
            stage = value.getString("stage"),
            detail = value.optString("detail"),
        )
        // The server must echo both IDs unchanged. This ties the result to this exact command.
        if (result.callID != callID || result.commandID != commandID) {
            throw DoorFailure.InvalidResponse()
        }
        return result to reply.code
    }

    // A malformed token fails require with IllegalArgumentException rather than a DoorFailure. The
    // listener callbacks run on OkHttp's socket threads.
    fun openEvents(token: String, listener: EventListener): EventSocket {
        require(token.matches(TOKEN))
        val request = Request.Builder().url("$ORIGIN/api/events")
            .header("Authorization", "Bearer $token")
            .header("X-BuildersDoor-Call-Delivery", "image-first-v1")
            .build()
        return EventSocket(eventHttp.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.opened()
            override fun onMessage(webSocket: WebSocket, text: String) = listener.message(DoorMessage.parse(text))
            override fun onFailure(webSocket: WebSocket, failure: Throwable, response: Response?) = listener.failed(failure)
            // A close, even a clean one, ends the socket's use, so it is a failure.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.failed(DoorFailure.Unavailable())
        }))
    }

    // Without a body the request stays a GET and `method` is ignored. The default 16 KiB cap fits
    // JSON replies, and snapshots pass a larger maximum.
    private suspend fun request(
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        maximum: Int = 16_384,
        method: String = "POST",
    ): Reply {
        // A malformed token is never sent. It is treated as a lost session, the same as an
        // "invalid_token" reply.
        if (token != null && !token.matches(TOKEN)) throw DoorFailure.SessionExpired()
        val request = Request.Builder().url("$ORIGIN$path").header("Cache-Control", "no-store")
        if (token != null) request.header("Authorization", "Bearer $token")
        if (body != null) request.method(method, body.toString().toRequestBody("application/json".toMediaType()))
        val reply = perform(http, request.build(), maximum)
        // runCatching makes a non-JSON error body give a null errorCode, so only the generic
        // status mapping below applies to it.
        val errorCode = runCatching { reply.json().optString("errorCode") }.getOrNull()
        if (reply.code == 403 && errorCode == "access_revoked") throw DoorFailure.Revoked()
        if (reply.code == 403 && errorCode == "network_required") throw DoorFailure.NetworkRequired()
        if (reply.code == 401 && errorCode == "token_expired") throw DoorFailure.TokenExpired()
        if (reply.code == 401 && errorCode == "invalid_token") throw DoorFailure.SessionExpired()
        // A lost session becomes SessionExpired only on the refresh and recover paths, which share
        // this prefix. Elsewhere a 403 "session_lost" falls through to Unavailable.
        if (reply.code == 403 && path.startsWith("/api/auth/refresh") && errorCode == "session_lost")
            throw DoorFailure.SessionExpired()
        // Any other auth or server failure becomes Unavailable. Codes such as 202, 404 and 422
        // return to the caller, which decides what they mean.
        if (reply.code in setOf(401, 403, 500, 502, 503, 504)) throw DoorFailure.Unavailable()
        return reply
    }

    // Runs the call off the main thread and reads at most `maximum` bytes of the body.
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun perform(client: OkHttpClient, request: Request, maximum: Int): Reply =
        withContext(Dispatchers.IO) {
            val call = client.newCall(request)
            // execute() blocks and does not notice coroutine cancellation, so the OkHttp call is
            // cancelled as soon as the job starts cancelling; a cancel after a normal finish has
            // no effect.
            currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { call.cancel() }
            call.execute().use { response ->
                val data = response.body ?: throw DoorFailure.InvalidResponse()
                // A declared length over the cap fails at once. An unknown length (-1) passes here
                // and is caught by the running count below.
                if (data.contentLength() > maximum) throw DoorFailure.InvalidResponse()
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                var count = 0
                data.byteStream().use { stream ->
                    while (true) {
                        val read = stream.read(buffer)
                        if (read == -1) break
                        count += read
                        // The count is checked before the write, so exactly `maximum` bytes are
                        // accepted and one more fails. With the default 16384, two full 8192-byte
                        // reads pass and any further byte throws.
                        if (count > maximum) throw DoorFailure.InvalidResponse()
                        bytes.write(buffer, 0, read)
                    }
                }
                Reply(
                    response.code,
                    bytes.toByteArray(),
                    response.header("Content-Type"),
                    response.header("X-BuildersDoor-Captured-At"),
                )
            }
        }

    // Holds the status, the raw body and the two headers that callers need. No other response data
    // is kept.
    private data class Reply(
        val code: Int,
        val bytes: ByteArray,
        val contentType: String?,
        val capturedAt: String?,
    ) {
        /**
         * Parses again on every call and throws if the body is not valid JSON.
         */
        fun json(): JSONObject = JSONObject(bytes.toString(StandardCharsets.UTF_8))
    }

    // Every REST and WebSocket URL is built on this origin, and the browser and passkey URLs are
    // checked against it.
    companion object { const val ORIGIN = "https://gateway.example" }
}
