/*
 * Holds one door session (access token, caller details, and optional refresh and recovery
 * credentials) and converts it to and from JSON. fromJson builds the identity and throws
 * DoorFailure.InvalidResponse unless isValid accepts it at the given time, so an identity that is
 * already unusable is rejected.
 */
package com.garlavio.door.core

import org.json.JSONObject

data class DoorIdentity(
    val token: String,
    val phone: String,
    val name: String,
    val expiresAt: Double,
    val admin: Boolean,
    val refreshToken: String? = null,
    val refreshExpiresAt: Double? = null,
    val recoveryProof: String? = null,
    val refreshPending: Boolean = false,
    val delegated: Boolean = false,
    val deviceId: String? = null,
) {
    /**
     * A refresh counts only when the token matches SECRET and its expiry is finite and strictly
     * later than now, so refreshExpiresAt 100.0 at now 100.0 is unusable.
     */
    fun hasUsableRefresh(now: Double = nowSeconds()): Boolean =
        refreshToken != null && SECRET.matches(refreshToken) &&
            refreshExpiresAt != null && refreshExpiresAt.isFinite() && refreshExpiresAt > now

    fun hasRecoveryProof(): Boolean =
        recoveryProof != null && SECRET.matches(recoveryProof)

    /**
     * An expired access token is still accepted when refresh is usable, or when refreshPending is
     * set and a proof exists: expiresAt 50, now 60, no refresh token, pending with a matching
     * proof gives true. A present but malformed proof always fails.
     */
    fun isValid(now: Double = nowSeconds()): Boolean =
        TOKEN.matches(token) && validPhone(phone) && validName(name) && expiresAt.isFinite() &&
            (recoveryProof == null || hasRecoveryProof()) &&
            (expiresAt > now || hasUsableRefresh(now) || refreshPending && hasRecoveryProof())

    /**
     * Null optionals are left out, because org.json put with a null value removes the key, and
     * fromJson reads missing keys back as null.
     */
    fun toJson(): JSONObject = JSONObject().put("token", token).put("phone", phone).put("name", name)
        .put("expiresAt", expiresAt).put("admin", admin).put("refreshToken", refreshToken)
        .put("refreshExpiresAt", refreshExpiresAt).put("recoveryProof", recoveryProof)
        .put("refreshPending", refreshPending)
        .put("delegated", delegated).put("deviceId", deviceId)

    override fun toString(): String = "DoorIdentity(redacted, refreshPending=$refreshPending)"

    companion object {
        fun fromJson(value: JSONObject, now: Double = nowSeconds()): DoorIdentity {
            val identity = DoorIdentity(
                value.getString("token"),
                value.getString("phone"),
                value.getString("name"),
                expiry(value.get("expiresAt")),
                value.getBoolean("admin"),
                optionalString(value, "refreshToken"),
                if (value.has("refreshExpiresAt") && !value.isNull("refreshExpiresAt")) {
                    expiry(value.get("refreshExpiresAt"))
                } else {
                    null
                },
                optionalString(value, "recoveryProof"),
                value.optBoolean("refreshPending", false),
                value.optBoolean("delegated", false),
                optionalString(value, "deviceId"),
            )
            if (!identity.isValid(now)) throw DoorFailure.InvalidResponse()
            return identity
        }
    }
}
