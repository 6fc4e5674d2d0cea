package com.garlavio.door.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

// Refresh tokens, recovery proofs and network proofs.
val SECRET = Regex("[A-Za-z0-9_-]{32,512}")

// Access tokens and phone challenges: three base64url parts, 20 to 4,096 characters in all.
val TOKEN = Regex("(?=.{20,4096}$)[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")

// Request, installation and command IDs.
val OPAQUE_ID = Regex("[0-9a-f]{32}")

private val random = SecureRandom()

fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0

// E.164: a plus sign, then 8 to 15 digits not starting with 0.
fun validPhone(value: String): Boolean = Regex("\\+[1-9][0-9]{7,14}").matches(value)

fun validName(value: String): Boolean = value.isNotBlank() && validDeviceText(value, 80)

// Call IDs go into URL paths, so only URL-safe characters; the door check's made-up ID is 84 long.
fun validCallID(value: String): Boolean = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}").matches(value)

// A plain-HTTP observer at a host and port, with no path beyond "/".
fun validObserverURL(value: String): Boolean =
    Regex("http://[A-Za-z0-9.-]{1,253}:([0-9]{1,5})/?").matchEntire(value)
        ?.let { it.groupValues[1].toInt() in 1..65_535 } == true

// Seconds since the epoch; anything but a finite number is an invalid response.
fun expiry(value: Any): Double =
    (value as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: throw DoorFailure.InvalidResponse()

// A missing key and JSON null both give null.
fun optionalString(json: JSONObject, key: String): String? =
    if (json.has(key) && !json.isNull(key)) json.getString(key) else null

fun cleanCaller(caller: String?): String =
    caller.orEmpty().filterNot { it.isISOControl() || it == '\u2028' || it == '\u2029' }.trim().take(80)
        .ifBlank { "Front door" }

fun randomHex(bytes: Int): String =
    ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

// The browser flow's S256 code challenge: base64url without padding of the verifier's SHA-256.
fun challenge(verifier: String): String =
    Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

// Ten digits are a Canadian number; anything else needs + and the country code.
fun normalizePhone(value: String): String? {
    val compact = value.filterNot { it == ' ' || it == '-' || it == '(' || it == ')' || it == '.' }
    val phone = if (compact.matches(Regex("[0-9]{10}"))) "+1$compact" else compact
    return phone.takeIf(::validPhone)
}

fun newOpaqueID(): String = randomHex(16)

class PhoneSignIn(val identity: DoorIdentity, val passkeySetupURL: String?)

/**
 * The device metadata sent with sign-in and push requests; the app's graph points it at
 * DevicePreferences.metadata().
 */
object GatewayDeviceMetadata {
    @Volatile
    var source: (() -> DeviceMetadata)? = null

    fun current(): DeviceMetadata? = source?.invoke()
}

/**
 * Ties a lobby still to the load that asked for it and the authorization it ran under.
 */
class LobbyImageLease {
    private var issued = 0L
    private var current: Pair<Long, Long>? = null

    @Synchronized
    fun begin(epoch: Long): Long {
        issued += 1
        current = issued to epoch
        return issued
    }

    @Synchronized
    fun isCurrent(lease: Long, epoch: Long): Boolean = current == (lease to epoch)

    @Synchronized
    fun clear() {
        current = null
    }
}
