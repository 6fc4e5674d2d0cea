/*
 * Holds a checked push-messaging configuration and converts it to and from JSON. parse accepts two
 * shapes: a disabled object holding only "enabled", which yields null, or an enabled object with
 * exactly five keys whose string values pass format checks. Anything else fails a require with
 * IllegalArgumentException. toJson writes the same five keys, so its output passes parse again.
 */
package com.garlavio.door.push

import org.json.JSONObject

internal data class AndroidPushConfig(
    val projectId: String,
    val appId: String,
    val apiKey: String,
    val senderId: String,
) {
    /**
     * appId and apiKey print as [redacted], so logging the object does not show their values.
     */
    override fun toString(): String =
        "AndroidPushConfig(projectId=$projectId, senderId=$senderId, appId=[redacted], apiKey=[redacted])"

    fun toJson(): JSONObject = JSONObject()
        .put("enabled", true)
        .put("projectId", projectId)
        .put("appId", appId)
        .put("apiKey", apiKey)
        .put("senderId", senderId)

    companion object {
        private val projectPattern = Regex("""^[a-z][a-z0-9-]{4,28}[a-z0-9]$""")
        private val senderPattern = Regex("""^[0-9]{6,20}$""")
        private val apiKeyPattern = Regex("""^[A-Za-z0-9_-]{20,256}$""")

        fun parse(json: JSONObject): AndroidPushConfig? {
            val keys = json.keys().asSequence().toSet()
            // The enabled field must be a real JSON boolean, so the string "true" fails here.
            require(json.opt("enabled") is Boolean) { "Invalid push enabled field" }
            if (!json.getBoolean("enabled")) {
                require(keys == setOf("enabled")) { "Unexpected fields in disabled push config" }
                return null
            }
            val expectedKeys = setOf("enabled", "projectId", "appId", "apiKey", "senderId")
            require(keys == expectedKeys) { "Unexpected fields in push config" }
            require(listOf("projectId", "appId", "apiKey", "senderId").all { json.opt(it) is String }) {
                "Invalid field types in push config"
            }
            val projectId = json.getString("projectId")
            val appId = json.getString("appId")
            val apiKey = json.getString("apiKey")
            val senderId = json.getString("senderId")
            require(projectId.length in 6..30 && projectPattern.matches(projectId)) { "Invalid Firebase project ID" }
            require(senderPattern.matches(senderId)) { "Invalid Firebase sender ID" }
            // The app ID must embed the sender ID. For example, sender 123456 requires
            // 1:123456:android: followed by 16 to 64 lowercase hex digits. Escaping keeps the
            // sender text literal inside the pattern.
            require(Regex("""^1:${Regex.escape(senderId)}:android:[a-f0-9]{16,64}$""").matches(appId)) {
                "Invalid Firebase app ID"
            }
            require(apiKeyPattern.matches(apiKey)) { "Invalid Firebase API key" }
            return AndroidPushConfig(
                projectId = projectId,
                appId = appId,
                apiKey = apiKey,
                senderId = senderId,
            )
        }
    }
}
