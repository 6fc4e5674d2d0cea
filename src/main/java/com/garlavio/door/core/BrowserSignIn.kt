package com.garlavio.door.core

/**
 * A browser sign-in request together with its code verifier. The string form
 * is redacted so the verifier is not exposed.
 */
class BrowserSignIn internal constructor(
    val requestID: String,
    val browserURL: String,
    val expiresAt: Double,
    internal val codeVerifier: String,
) {
    /**
     * Omits every field, so printing an instance never reveals codeVerifier.
     */
    override fun toString(): String = "BrowserSignIn(redacted)"
}
