/*
 * Sets up the default Firebase app from a push configuration and keeps that configuration and a
 * registered flag in private shared preferences. initialize builds or reuses the app and saves the
 * config. markRegistered records the flag. restore later rebuilds messaging from both, but only
 * while listening is enabled. token and deleteToken wrap the messaging tasks as suspend calls.
 */
package com.garlavio.door.push

import android.content.Context
import com.garlavio.door.ListeningPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

internal object FirebaseBootstrap {
    private const val PREFS = "android-push-bootstrap"
    private const val KEY_CONFIG = "public-config"
    private const val KEY_REGISTERED = "registered"

    /**
     * Returns null and leaves Firebase untouched when listening is off, the registered flag is
     * false, or the saved config is missing, is not valid JSON or is rejected by
     * AndroidPushConfig.parse. Otherwise it initializes and turns auto-init on.
     */
    fun restore(context: Context): FirebaseMessaging? {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!ListeningPreferences.enabled(appContext) ||
            !prefs.getBoolean(KEY_REGISTERED, false)
        ) {
            return null
        }
        val serialized = prefs.getString(KEY_CONFIG, null) ?: return null
        val config = try {
            AndroidPushConfig.parse(JSONObject(serialized))
        } catch (_: Exception) {
            return null
        } ?: return null
        return initialize(appContext, config).also { it.isAutoInitEnabled = true }
    }

    fun initialize(context: Context, config: AndroidPushConfig): FirebaseMessaging {
        val appContext = context.applicationContext
        val options = FirebaseOptions.Builder()
            .setProjectId(config.projectId)
            .setApplicationId(config.appId)
            .setApiKey(config.apiKey)
            .setGcmSenderId(config.senderId)
            .build()
        // Only the default app is reused. Its options must match on project, application and
        // sender IDs, and a mismatch makes require throw IllegalArgumentException. The API key is
        // not compared.
        val existing = FirebaseApp.getApps(appContext).firstOrNull {
            it.name == FirebaseApp.DEFAULT_APP_NAME
        }
        if (existing != null) {
            val active = existing.options
            require(active.projectId == options.projectId &&
                active.applicationId == options.applicationId &&
                active.gcmSenderId == options.gcmSenderId
            ) { "A different Firebase provider is already configured" }
        } else {
            checkNotNull(FirebaseApp.initializeApp(appContext, options)) {
                "Firebase initialization failed"
            }
        }
        val messaging = FirebaseMessaging.getInstance()
        // The config is saved only after the app is ready, using a synchronous commit. If the
        // commit returns false, check throws.
        val committed = appContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONFIG, config.toJson().toString())
            .commit()
        check(committed)
        return messaging
    }

    fun markRegistered(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        // The flag is committed before messaging is touched. Disabling switches auto-init off only
        // when a default app already exists, so getInstance is not called without one.
        val committed = appContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REGISTERED, enabled)
            .commit()
        check(committed)
        if (!enabled) {
            val initialized = FirebaseApp.getApps(appContext).any {
                it.name == FirebaseApp.DEFAULT_APP_NAME
            }
            if (initialized) {
                FirebaseMessaging.getInstance().isAutoInitEnabled = false
            }
        } else if (ListeningPreferences.enabled(appContext)) {
            // Enabling goes through restore, which depends on a config saved by an earlier
            // initialize and returns null without it.
            restore(appContext)?.isAutoInitEnabled = true
        }
    }

    fun disable(context: Context) = markRegistered(context, false)

    suspend fun token(messaging: FirebaseMessaging): String {
        // Resumes only while the coroutine is still active, so a task that finishes after
        // cancellation is ignored.
        val token = suspendCancellableCoroutine<String> { cont ->
            messaging.token
                .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
        }
        // Reject tokens with an implausible length or unexpected characters.
        if (token.length !in 20..4096 ||
            Regex("[A-Za-z0-9:_-]+").matchEntire(token) == null
        ) throw IllegalArgumentException("Invalid Firebase registration token")
        return token
    }

    /**
     * Uses the same bridge as token, yielding Unit or the task's exception.
     */
    suspend fun deleteToken(messaging: FirebaseMessaging) = suspendCancellableCoroutine<Unit> { cont ->
        messaging.deleteToken()
            .addOnSuccessListener { if (cont.isActive) cont.resume(Unit) }
            .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
    }
}
