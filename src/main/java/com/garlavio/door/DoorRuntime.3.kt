package com.garlavio.door

import com.garlavio.door.core.DeviceEnrollment
import com.garlavio.door.telemetry.Notomo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DoorRuntime {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var login: Job? = null
    private var setupOffer: Pair<String, Long>? = null
    private var smsAvailableAt = 0L
    private var loginGeneration = 0L
    private var challengeID: String? = null
    private val usedEnrollmentRequests = mutableSetOf<String>()
    internal val mutable = MutableStateFlow(ScreenState())
    private val navigation = MutableStateFlow<String?>(null)

    fun notificationPermission(allowed: Boolean) {
        refreshSettings()
        mutable.value = mutable.value.copy(
            message = if (allowed) {
                "Call notifications are allowed. Background calling keeps the door listener connected."
            } else {
                "Notifications are off. Allow notifications in Android settings to hear incoming door calls."
            },
        )
    }

    /**
     * Completes administrator enrollment from the QR payload, then starts
     * live listening. Each enrollment request is attempted only once.
     */
    fun enrollDevice(qr: String) {
        // A second QR is ignored while a sign-in is in progress.
        if (mutable.value.connecting) return
        val enrollment = try { DeviceEnrollment.parse(qr) } catch (failure: Exception) {
            showFailure(failure, "signin_failed", "SignIn")
            return
        }
        if (!browser.cancel()) return
        // The ID is recorded before enrollment runs, so a failed attempt still uses up that QR.
        // Once 256 IDs are stored, every new QR is refused.
        if (usedEnrollmentRequests.size >= 256 || !usedEnrollmentRequests.add(enrollment.requestID)) {
            Notomo.report("signin_failed", "SignIn")
            mutable.value = mutable.value.copy(
                title = "Request a new QR",
                message = "This enrollment was already attempted. Ask the administrator for a new QR.",
            )
            return
        }
        cancelLogin()
        interruptRestoration()
        login = scope.launch {
            try {
                mutable.value = mutable.value.copy(title = "Authorizing this tablet", message = "Checking the administrator's one-use approval.", connecting = true)
                browser.enroll(enrollment)
                // Stops here if this job was cancelled while enroll was suspended, so no signed-in
                // state is written.
                ensureActive()
                setupOffer = null
                // This replaces the whole state, which drops needsCode and connecting from any
                // earlier attempt.
                mutable.value = ScreenState(signedIn = true, needsPairingCode = true, title = "Tablet enrolled", message = "Connecting to the clubhouse gateway.")
                startListening()
                startMonitor()
            } catch (failure: Exception) {
                handleSignInFailure(failure) { wrapped ->
                    Notomo.report("signin_failed", "SignIn", wrapped)
                    mutable.value = mutable.value.copy(
                        title = "Enrollment could not finish",
                        message = "Ask the administrator for a new QR. Check the connection and unlock the tablet before trying again.",
                        connecting = false,
                    )
                }
            }
        }
    }

    fun browserOpened() {
        navigation.value = null
    }

    /** Browser handoff for adding this device's passkey. */
    fun setupPasskey() {
        // Delegated identities never get a passkey handoff.
        if (sessions.identity.value?.delegated == true) return
        navigation.value = setupOffer?.takeIf { it.second > System.currentTimeMillis() }?.first
            ?: "https://builders.example/signin"
    }

    /** Stops any sign-in in progress and returns to the sign-in screen. */
    fun cancelLogin() {
        if (!browser.cancel()) return
        loginGeneration += 1
        // The previous generation is no longer current, so no pending
        // completion can commit.
        login?.cancel()
        login = null
        navigation.value = null
        mutable.value = mutable.value.copy(connecting = false)
    }

    /** Requests an SMS login code; a resend cooldown blocks duplicates. */
    fun sendCode(phone: String) {
        if (System.currentTimeMillis() < smsAvailableAt) return
        cancelLogin()
        interruptRestoration()
        login = scope.launch {
            try {
                mutable.value = mutable.value.copy(connecting = true)
                // The cooldown starts before the request, so a failed request still blocks a
                // resend for 60 seconds.
                smsAvailableAt = System.currentTimeMillis() + 60_000
                challengeID = client.startPhoneVerification(phone)
                mutable.value = mutable.value.copy(
                    title = "Check your text messages",
                    connecting = false,
                    needsCode = true,
                    message = "Enter the six-digit code. Returning members should use their saved passkey.",
                )
            } catch (failure: Exception) {
                handleSignInFailure(failure) { wrapped ->
                    showFailure(wrapped, "signin_failed", "SignIn")
                }
            }
        }
    }

    /** Exchanges the SMS code for a member session and starts live listening. */
    fun verifyCode(code: String) {
        val challenge = challengeID ?: return
        login?.cancel()
        // Capturing the generation lets sessions.accept commit only if no later cancel or verify
        // has bumped loginGeneration in the meantime. This path skips cancelLogin, so it bumps the
        // counter itself.
        val generation = ++loginGeneration
        login = scope.launch {
            try {
                mutable.value = mutable.value.copy(connecting = true)
                val verified = client.verifyPhone(challenge, code)
                ensureActive()
                sessions.accept(verified.identity) { generation == loginGeneration }
                // The challenge is cleared only after success, so a wrong code can be retried
                // against the same challenge.
                challengeID = null
                setupOffer = verified.passkeySetupURL?.let {
                    // The setup link stays usable for 60 seconds. After that, setupPasskey falls
                    // back to the default sign-in URL.
                    it to (System.currentTimeMillis() + 60_000)
                }
                mutable.value = ScreenState(signedIn = true)
                navigation.value = verified.passkeySetupURL
                startListening()
                startMonitor()
            } catch (failure: Exception) {
                handleSignInFailure(failure) { wrapped ->
                    showFailure(wrapped, "signin_failed", "SignIn")
                }
            }
        }
    }
}
