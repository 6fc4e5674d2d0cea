// Stand-in for the Builders Door gateway at https://gateway.example (the server that commands the
// door): the HTTPS API GatewayClient calls, the /api/events WebSocket and camera JPEGs it renders,
// with a PresenceObserverStub for network proofs. Every answer is computed from what it was sent
// (tokens, codes, sessions, proofs and calls it issued). The parts people play (approve a browser
// sign-in, read a texted code, issue an enrollment QR, ring, hang up, revoke) are its methods.
package com.garlavio.door.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.BindException
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class GatewayStub private constructor(private val key: String) : Closeable {
    data class Account(val phone: String, val name: String, val admin: Boolean)
    data class Renewal(val kind: String, val phone: String, val delegated: Boolean)
    data class SessionRefresh(val phone: String, val token: String, val accepted: Boolean)
    data class PushRegistration(val installationID: String, val deviceToken: String, val phone: String, val device: String?)
    data class DoorCommand(val callId: String, val commandId: String, val phone: String)
    data class Call(val callId: String, val caller: String, val state: String)

    private class Session(val id: String, val phone: String, val admin: Boolean, val delegated: Boolean,
                          val deviceId: String?, val authenticatedAt: Long) {
        val tokens = mutableMapOf<String, Long>()
        var refreshToken = ""; var refreshExpiresAt = 0L; var recoveryProof = ""
        var revoked = false; var presenceUntil = 0L; var lastSeen = 0L
    }
    private class Pending(val challenge: String, val expiresAt: Long, val owner: String) {
        var approvedFor: String? = null; var used = false
    }
    private class Texted(val phone: String, val code: String, val expiresAt: Long) { var tries = 0 }
    private class Device(val id: String, var name: String, val meta: JSONObject, val enrolledBy: String)
    private class Refusal(val response: MockResponse) : Exception()

    // Settings a run may change; reset() restores them. onClubNetwork = false: the observer sees no proof.
    @Volatile var accessLifetime = 3600L
    @Volatile var refreshLifetime = 30 * 86_400L
    @Volatile var presenceWindow = 120L
    @Volatile var pushEnabled = true
    @Volatile var cameraWorks = true
    @Volatile var doorResponds = true
    @Volatile var onClubNetwork = true

    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also(random::nextBytes)
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableListOf<Session>()
    private val byToken = mutableMapOf<String, Session>()
    private val byRefresh = mutableMapOf<String, Session>()
    private val byRecovery = mutableMapOf<String, Session>()
    private val browser = LinkedHashMap<String, Pending>()
    private val enrollments = mutableMapOf<String, Pending>()
    private val challenges = mutableMapOf<String, Texted>()
    private val proofs = mutableMapOf<String, Pair<Session, Long>>()
    private val devices = mutableMapOf<String, Device>()
    private val calls = LinkedHashMap<String, Call>()
    private val sockets = mutableMapOf<WebSocket, Session>()
    private val texts = mutableMapOf<String, String>()
    private val hosts = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    private val sender = (100_000_000_000L + random.nextInt(Int.MAX_VALUE)).toString()
    private val apiKey = "AIza" + b64(ByteArray(27).also(random::nextBytes)).take(35)
    private val appId = "1:$sender:android:${hex(8)}"

    // Records for runs to read (copies).
    private val renewed = mutableListOf<Renewal>()
    private val refreshes = mutableListOf<SessionRefresh>()
    private val registered = LinkedHashMap<String, PushRegistration>()
    private val removed = mutableListOf<String>()
    private val commands = mutableListOf<DoorCommand>()
    private val answered = mutableListOf<String>()
    val renewals get() = locked { renewed.toList() }
    val sessionRefreshes get() = locked { refreshes.toList() }
    val registrations get() = locked { registered.toMap() }
    val unregistered get() = locked { removed.toList() }
    val doorCommands get() = locked { commands.toList() }
    /** "METHOD /path status" for every request answered. */
    val log get() = locked { answered.toList() }
    val ringingCalls get() = locked { calls.values.filter { it.state == "ringing" } }
    val openSockets get() = locked { sockets.size }
    /** The Firebase sender id its push config names (what Play services issues tokens for). */
    val pushSender get() = sender

    private val observer = PresenceObserverStub(::observe)
    val observerUrl: String get() = observer.url
    private val server = MockWebServer().apply {
        protocols = listOf(Protocol.HTTP_1_1)
        useHttps(HandshakeCertificates.Builder().heldCertificate(StubTls.server, StubTls.root.certificate)
            .build().sslSocketFactory())
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    init {
        reset()
        try {
            server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), PORT)
        } catch (e: Exception) {
            observer.close(); runCatching { server.close() }; throw e
        }
    }

    // ---- parts people play ---------------------------------------------------------------------

    /** Back to the start: default accounts and settings, no sessions, calls or records. */
    fun reset(): Unit = locked {
        sockets.keys.toList().forEach(::drop)
        listOf(accounts, byToken, byRefresh, byRecovery, browser, enrollments, challenges, proofs, devices, calls,
            texts, registered).forEach { it.clear() }
        listOf(sessions, renewed, refreshes, removed, commands, answered).forEach { it.clear() }
        addAccount(MEMBER, "Pat Member", false)
        addAccount(ADMIN, "Alex Admin", true)
        accessLifetime = 3600L; refreshLifetime = 30 * 86_400L; presenceWindow = 120L
        pushEnabled = true; cameraWorks = true; doorResponds = true; onClubNetwork = true
    }

    fun addAccount(phone: String, name: String, admin: Boolean) = locked { accounts[phone] = Account(phone, name, admin) }

    /** Approves a pending browser sign-in as the account [phone]. */
    fun approve(requestId: String, phone: String = MEMBER): Unit = locked {
        require(phone in accounts) { "No account $phone" }
        (browser[requestId] ?: error("No browser sign-in $requestId")).approvedFor = phone
    }

    /** The newest unapproved, unexpired browser request, or null if the app hasn't started one. */
    fun latestBrowserRequest(): String? = locked {
        browser.entries.lastOrNull { it.value.approvedFor == null && !it.value.used && it.value.expiresAt > now() }?.key
    }

    fun approveLatest(phone: String = MEMBER): String? = locked { latestBrowserRequest()?.also { approve(it, phone) } }

    /** The last code texted to [phone] (E.164 or 10 digits), or null. */
    fun textedCode(phone: String): String? = locked {
        texts[phone.filter { it.isDigit() || it == '+' }.let { if (it.length == 10 && it[0] != '+') "+1$it" else it }]
    }

    /** An administrator's one-use enrollment QR text, as DeviceEnrollment.parse reads it. */
    fun enrollmentQr(admin: String = ADMIN): String = locked {
        require(accounts[admin]?.admin == true) { "$admin is not an administrator" }
        val id = hex(16); val verifier = hex(32)
        enrollments[id] = Pending(s256(verifier), now() + 600, admin)
        "https://door-service.example/android/enroll#request=$id&verifier=$verifier"
    }

    /** Rings a call at the door; every open event socket hears incoming_call. Returns its id. */
    fun ring(callId: String? = null, caller: String = "Lobby"): String = locked {
        val call = Call(callId ?: hex(16), caller, "ringing")
        calls[call.callId] = call
        broadcast(callEvent("incoming_call", call))
        call.callId
    }

    /** Ends a call with [state] ("ended", "answered_elsewhere", "missed", ...). */
    fun hangUp(callId: String, state: String = "ended"): Unit = locked {
        calls[callId]?.let { calls[callId] = it.copy(state = state) }
        broadcast(JSONObject().put("type", "hangup").put("callId", callId).put("state", state))
    }

    /** Revokes every session matching [who] (phone, device id, access or refresh token); drops its sockets. */
    fun revoke(who: String): Int = locked {
        matching(who).onEach { s -> s.revoked = true; sockets.filterValues { it === s }.keys.forEach(::drop) }.size
    }

    /** Drops every open event socket as a network blip would; sessions stay valid. */
    fun dropSockets(): Unit = locked { sockets.keys.toList().forEach(::drop) }

    /** The matching sessions' refresh tokens stop working (session_lost), so the app must recover. */
    fun refuseRefresh(who: String): Int = locked { matching(who).onEach { byRefresh.remove(it.refreshToken) }.size }

    /** The matching sessions' access tokens expire now (401 token_expired). */
    fun expireAccess(who: String): Int = locked {
        matching(who).onEach { s -> s.tokens.keys.forEach { s.tokens[it] = now() - 1 } }.size
    }

    /** Serves another stand-in's name (e.g. "notomo.example") on this server; null removes it. */
    fun host(name: String, handler: ((RecordedRequest) -> MockResponse)?) = locked {
        if (handler == null) hosts.remove(name) else hosts[name] = handler
    }

    override fun close() {
        locked { sockets.keys.toList().forEach(::drop) }
        runCatching { server.close() }
        observer.close()
        if (running === this) running = null
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private fun answer(r: RecordedRequest): MockResponse = locked {
        val path = r.url.encodedPath
        val response = try {
            hosts[r.headers["Host"]?.substringBefore(':')]?.invoke(r) ?: route(r, path)
        } catch (refusal: Refusal) {
            refusal.response
        } catch (e: org.json.JSONException) {
            json(400, err("bad_request"))
        }
        answered += "${r.method} $path ${response.code}"
        response
    }

    private fun route(r: RecordedRequest, path: String): MockResponse {
        val body = JSONObject(r.body?.utf8()?.ifEmpty { null } ?: "{}")
        Regex("/api/calls/([^/]+)/(camera|answer-and-open)").matchEntire(path)?.let {
            val id = it.groupValues[1]
            if (r.method == "GET" && it.groupValues[2] == "camera") return callCamera(r, id)
            if (r.method == "POST" && it.groupValues[2] == "answer-and-open") return openDoor(r, id, body)
        }
        return when ("${r.method} $path") {
            "GET /api/health", "POST /api/health" -> json(200, JSONObject().put("ok", true))
            "POST /api/auth/browser/start" -> browserStart(body)
            "POST /api/auth/browser/exchange" -> browserExchange(body)
            "POST /api/auth/start" -> phoneStart(body)
            "POST /api/auth/verify" -> phoneVerify(body)
            "POST /api/auth/device/exchange" -> deviceExchange(body)
            "POST /api/auth/refresh" -> renew("refresh", byRefresh[body.optString("refreshToken")])
            "POST /api/auth/refresh/recover" -> renew("recover", byRecovery[body.optString("recoveryProof")])
            "GET /api/account" -> session(r).let {
                json(200, JSONObject().put("phone", it.phone).put("name", accounts.getValue(it.phone).name).put("admin", it.admin))
            }
            "POST /api/network/start" -> networkStart(session(r))
            "GET /api/push/android/config" -> session(r).let { pushConfig() }
            "POST /api/push/android/registrations", "DELETE /api/push/android/registrations" -> registrations(r, body)
            "GET /api/devices/me" -> device(session(r))?.let { json(200, it) } ?: json(404, err("no_device"))
            "POST /api/devices/me/rename" -> rename(session(r), body)
            "GET /api/camera" -> lobby(r)
            "GET /api/events" -> events(r)
            // Lets the gateway of another classloader (Robolectric sandbox) of this JVM take the port.
            "GET /__stand-in/close" -> if (r.headers["X-Stand-In-Key"] != key) json(403, err("forbidden"))
            else { Thread { close() }.start(); json(200, JSONObject().put("ok", true)) }
            else -> json(404, err("not_found"))
        }
    }

    private fun browserStart(body: JSONObject): MockResponse {
        val challenge = body.optString("codeChallenge")
        if (!challenge.matches(Regex("[A-Za-z0-9_-]{43}"))) refuse(400, "invalid_challenge")
        val id = hex(16); val expires = now() + 300
        browser[id] = Pending(challenge, expires, "")
        return json(200, JSONObject().put("requestId", id)
            .put("browserURL", "https://gateway.example/signin?request=$id").put("expiresAt", expires))
    }

    private fun browserExchange(body: JSONObject): MockResponse {
        val request = browser[body.optString("requestId")] ?: refuse(400, "unknown_request")
        if (request.used || request.expiresAt <= now()) refuse(410, "request_expired")
        val phone = request.approvedFor ?: return json(202, JSONObject().put("pending", true))
        request.used = true
        if (s256(body.optString("codeVerifier")) != request.challenge) refuse(400, "verifier_mismatch")
        return json(200, identity(newSession(phone, delegated = false, deviceId = null)))
    }

    private fun phoneStart(body: JSONObject): MockResponse {
        val phone = body.optString("phone")
        if (!phone.matches(Regex("\\+[1-9][0-9]{7,14}")) || phone !in accounts) refuse(400, "unknown_phone")
        val code = (random.nextInt(900_000) + 100_000).toString()
        val id = token("challenge-${hex(8)}", now())
        challenges[id] = Texted(phone, code, now() + 600)
        texts[phone] = code
        return json(200, JSONObject().put("challengeId", id))
    }

    // A wrong code is refused (400) and the same challenge still takes the right one, up to 5 tries.
    private fun phoneVerify(body: JSONObject): MockResponse {
        val challenge = challenges[body.optString("challengeId")] ?: refuse(400, "unknown_challenge")
        if (challenge.expiresAt <= now() || challenge.tries >= 5) refuse(410, "challenge_expired")
        if (body.optString("code") != challenge.code) { challenge.tries++; refuse(400, "invalid_code") }
        challenges.remove(body.optString("challengeId"))
        return json(200, identity(newSession(challenge.phone, delegated = false, deviceId = null))
            .put("passkeySetupURL", "https://gateway.example/signin#enroll=${hex(16)}&verifier=${hex(32)}"))
    }

    private fun deviceExchange(body: JSONObject): MockResponse {
        val enrollment = enrollments[body.optString("requestId")] ?: refuse(400, "unknown_enrollment")
        if (enrollment.used) refuse(409, "enrollment_used")
        enrollment.used = true
        if (enrollment.expiresAt <= now()) refuse(410, "enrollment_expired")
        if (s256(body.optString("codeVerifier")) != enrollment.challenge) refuse(400, "verifier_mismatch")
        val meta = body.optJSONObject("device") ?: JSONObject()
        val device = Device(hex(16), meta.optString("deviceName").ifBlank { "Door tablet" }, meta,
            accounts.getValue(enrollment.owner).name)
        devices[device.id] = device
        return json(200, identity(newSession(enrollment.owner, delegated = true, deviceId = device.id)))
    }

    // A refresh token works once; a recovery proof works once and then is replaced.
    private fun renew(kind: String, s: Session?): MockResponse {
        if (s == null) refuse(403, "session_lost")
        if (s.revoked) refuse(403, "access_revoked")
        if (kind == "refresh" && s.refreshExpiresAt <= now()) refuse(403, "session_lost")
        byRefresh.remove(s.refreshToken)
        if (kind == "recover") { byRecovery.remove(s.recoveryProof); s.recoveryProof = "" }
        renewed += Renewal(kind, s.phone, s.delegated)
        return json(200, identity(s))
    }

    private fun networkStart(s: Session): MockResponse {
        val proof = secret(); val expires = now() + 30
        proofs[proof] = s to expires
        return json(200, JSONObject().put("proof", proof).put("expiresAt", expires)
            .put("observerURLs", JSONArray().put(observer.url)))
    }

    private fun observe(proof: String): Boolean = locked {
        val (s, expires) = proofs.remove(proof) ?: return@locked false
        if (!onClubNetwork || expires <= now() || s.revoked) return@locked false
        s.presenceUntil = now() + presenceWindow
        true
    }

    private fun pushConfig() = json(200, if (!pushEnabled) JSONObject().put("enabled", false) else JSONObject()
        .put("enabled", true).put("projectId", "builders-door-stand-in").put("appId", appId)
        .put("apiKey", apiKey).put("senderId", sender))

    private fun registrations(r: RecordedRequest, body: JSONObject): MockResponse {
        val s = session(r, presence = r.method == "POST")
        val id = body.optString("installationID")
        val token = body.optString("deviceToken")
        if (!id.matches(OPAQUE)) refuse(400, "invalid_installation")
        if (r.method == "DELETE") { registered.remove(id); removed += id }
        else if (token.length !in 20..4096) refuse(400, "invalid_device_token")
        else registered[id] = PushRegistration(id, token, s.phone, body.optJSONObject("device")?.toString())
        return json(200, JSONObject().put("ok", true))
    }

    private fun device(s: Session): JSONObject? {
        val d = s.deviceId?.let { devices[it] } ?: return null
        return JSONObject().put("deviceId", d.id).put("deviceName", d.name).apply {
            for (k in listOf("manufacturer", "model", "androidIdShort", "appVersion")) put(k, d.meta.optString(k))
        }.put("enrolledBy", d.enrolledBy).put("lastSeen", Instant.ofEpochSecond(s.lastSeen).toString())
            .put("onNetwork", s.admin || s.presenceUntil > now())
    }

    private fun rename(s: Session, body: JSONObject): MockResponse {
        val d = s.deviceId?.let { devices[it] } ?: refuse(404, "no_device")
        val name = body.optString("deviceName")
        if (name.isBlank() || name.codePointCount(0, name.length) > 80 || name.any { it.isISOControl() })
            refuse(400, "invalid_name")
        d.name = name
        return json(200, device(s)!!)
    }

    private fun lobby(r: RecordedRequest): MockResponse {
        session(r, presence = true)
        if (!cameraWorks) refuse(503, "camera_unavailable")
        return jpeg(Instant.now().epochSecond.toInt())
    }

    private fun callCamera(r: RecordedRequest, callId: String): MockResponse {
        session(r, presence = true)
        val call = calls[callId] ?: refuse(404, "unknown_call")
        if (call.state != "ringing") refuse(410, "call_ended")
        return jpeg(callId.hashCode())
    }

    // The same command for the same call is answered again as completed; it opens the door once.
    private fun openDoor(r: RecordedRequest, callId: String, body: JSONObject): MockResponse {
        val s = session(r, presence = true)
        val commandId = body.optString("commandId")
        fun result(code: Int, state: String, stage: String, detail: String) = json(code, JSONObject()
            .put("callId", callId).put("commandId", commandId).put("state", state).put("stage", stage).put("detail", detail))
        val call = calls[callId]
        return when {
            !commandId.matches(OPAQUE) -> result(400, "failed", "request", "The command id is not valid.")
            commands.any { it.commandId == commandId && it.callId == callId } ->
                result(200, "completed", "dtmf_sent", "Door opened")
            call == null -> result(422, "failed", "binding", "This call is not known to the door.")
            call.state != "ringing" -> result(409, "failed", "call_state", "The call is no longer ringing.")
            !doorResponds -> result(200, "failed", "dtmf", "The door did not respond.")
            else -> {
                calls[callId] = call.copy(state = "opened")
                commands += DoorCommand(callId, commandId, s.phone)
                result(200, "completed", "dtmf_sent", "Door opened")
            }
        }
    }

    // ---- events WebSocket ----------------------------------------------------------------------

    private fun events(r: RecordedRequest): MockResponse {
        val s = session(r, presence = true)
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = locked {
                sockets[webSocket] = s
                calls.values.filter { it.state == "ringing" }.forEach { webSocket.send(callEvent("call_snapshot", it).toString()) }
                webSocket.send("""{"type":"sync_complete"}""")
                Unit
            }
            override fun onMessage(webSocket: WebSocket, text: String) = locked {
                val m = runCatching { JSONObject(text) }.getOrNull()
                if (m?.optString("type") == "session_refresh") {
                    val t = m.optString("token")
                    refreshes += SessionRefresh(s.phone, t, byToken[t] === s && !s.revoked && (s.tokens[t] ?: 0) > now())
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                locked { sockets.remove(webSocket) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { locked { sockets.remove(webSocket) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                locked { sockets.remove(webSocket) }
            }
        }).build()
    }

    private fun callEvent(type: String, call: Call) = JSONObject().put("type", type).put("callId", call.callId)
        .put("state", call.state).put("caller", call.caller)

    private fun broadcast(message: JSONObject) = sockets.keys.forEach { it.send(message.toString()) }

    // Drops the connection without a close frame: the app's listener never answers one (no
    // onClosing), and OkHttp stops reading once one arrives, so it would not notice the end.
    private fun drop(socket: WebSocket) {
        sockets.remove(socket)
        runCatching {
            val streams = socket.javaClass.getDeclaredField("streams").apply { isAccessible = true }.get(socket)!!
            val cancel = streams.javaClass.getMethod("cancel").apply { isAccessible = true }
            Thread { runCatching { cancel.invoke(streams) } }.start()
        }.onFailure { socket.close(1001, "going away") }
    }

    // ---- sessions and tokens -------------------------------------------------------------------

    private fun newSession(phone: String, delegated: Boolean, deviceId: String?) =
        Session(hex(16), phone, accounts.getValue(phone).admin && !delegated, delegated, deviceId, now())
            .also { sessions += it }

    // Issues a new access token and refresh token (and a recovery proof when it has none).
    private fun identity(s: Session): JSONObject {
        val now = now()
        val token = token(s.id, s.authenticatedAt)
        s.tokens[token] = now + accessLifetime; byToken[token] = s
        s.refreshToken = secret(); s.refreshExpiresAt = now + refreshLifetime; byRefresh[s.refreshToken] = s
        if (s.recoveryProof.isEmpty()) { s.recoveryProof = secret(); byRecovery[s.recoveryProof] = s }
        return JSONObject().put("token", token).put("phone", s.phone).put("name", accounts.getValue(s.phone).name)
            .put("expiresAt", now + accessLifetime).put("admin", s.admin).put("refreshToken", s.refreshToken)
            .put("refreshExpiresAt", s.refreshExpiresAt).put("recoveryProof", s.recoveryProof)
            .put("delegated", s.delegated).apply { s.deviceId?.let { put("deviceId", it) } }
    }

    private fun session(r: RecordedRequest, presence: Boolean = false): Session {
        val token = r.headers["Authorization"]?.removePrefix("Bearer ") ?: refuse(401, "invalid_token")
        val s = byToken[token] ?: refuse(401, "invalid_token")
        if (s.revoked) refuse(403, "access_revoked")
        if (s.tokens.getValue(token) <= now()) refuse(401, "token_expired")
        if (presence && !s.admin && s.presenceUntil <= now()) refuse(403, "network_required")
        s.lastSeen = now()
        return s
    }

    private fun matching(who: String) =
        sessions.filter { it.phone == who || it.deviceId == who || who in it.tokens || it.refreshToken == who }

    // header.claims.signature in base64url; the claims carry authenticatedAt for push setup.
    private fun token(subject: String, authenticatedAt: Long): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = b64(JSONObject().put("sub", subject).put("authenticatedAt", authenticatedAt)
            .put("n", hex(8)).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return "$head.$claims.${b64(mac.doFinal("$head.$claims".toByteArray()))}"
    }

    private fun secret() = b64(ByteArray(32).also(random::nextBytes))
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun <T> locked(block: () -> T): T = synchronized(this, block)

    // A plain picture: one color from the seed with a band of its inverse, stamped with the time now.
    private fun jpeg(seed: Int): MockResponse {
        val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        val rgb = (seed * 2_654_435_761L).toInt() and 0x7f7f7f or 0x404040
        for (y in 0 until 180) for (x in 0 until 320) image.setRGB(x, y, if (y in 150..169) rgb.inv() and 0xffffff else rgb)
        val out = ByteArrayOutputStream()
        check(ImageIO.write(image, "jpg", out)) { "No JPEG writer" }
        return MockResponse.Builder().setHeader("Content-Type", "image/jpeg")
            .setHeader("X-BuildersDoor-Captured-At", Instant.now().toString())
            .setHeader("Cache-Control", "no-store").body(Buffer().write(out.toByteArray())).build()
    }

    companion object {
        const val MEMBER = "+15555550123"
        const val ADMIN = "+15555550100"
        val PORT = System.getProperty("builders.stubs.gatewayPort")?.toInt() ?: 443
        private val OPAQUE = Regex("[0-9a-f]{32}")
        private const val KEY = "builders.stubs.gatewayKey"
        @Volatile private var running: GatewayStub? = null

        /**
         * The gateway of this JVM, started on first use. If another classloader (Robolectric sandbox)
         * of this JVM holds the port, that one is asked to close first.
         */
        @JvmStatic @Synchronized
        fun start(): GatewayStub {
            running?.let { return it }
            val key = System.getProperty(KEY)
                ?: b64(ByteArray(16).also(SecureRandom()::nextBytes)).also { System.setProperty(KEY, it) }
            var last: Exception? = null
            repeat(50) { attempt ->
                try {
                    return GatewayStub(key).also { running = it }
                } catch (e: BindException) {
                    last = e
                    if (attempt == 0) askOtherToClose(key)
                    Thread.sleep(100)
                }
            }
            throw IllegalStateException("127.0.0.1:$PORT is taken by something else", last)
        }

        private fun askOtherToClose(key: String) = runCatching {
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(StubTls.root.certificate).build()
            OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
                .dns { listOf(InetAddress.getByAddress(it, byteArrayOf(127, 0, 0, 1))) }.build()
                .newCall(Request.Builder().url("https://gateway.example:$PORT/__stand-in/close")
                    .header("X-Stand-In-Key", key).build()).execute().close()
        }

        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun s256(verifier: String) =
            b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        private fun now() = System.currentTimeMillis() / 1000
        private fun json(code: Int, body: JSONObject) = MockResponse.Builder().code(code)
            .setHeader("Content-Type", "application/json").setHeader("Cache-Control", "no-store")
            .body(body.toString()).build()
        private fun err(code: String) = JSONObject().put("errorCode", code)
        private fun refuse(code: Int, errorCode: String): Nothing = throw Refusal(json(code, err(errorCode)))
    }
}
