// Stand-in for Google Play services having issued this app its push registration token, which
// Robolectric can't do (FirebaseMessaging.getToken() fails with MISSING_INSTANCEID_SERVICE): the token
// goes into firebase-messaging's own token store, which getToken() answers from. It sits in
// firebase-messaging's package because that store and its test reset are package-private.
package com.google.firebase.messaging

import android.content.Context
import com.google.firebase.FirebaseApp

object PlayServicesTokenStub {
    /** Play services has issued [token] to this app for [senderId]; getToken() answers it. */
    @Suppress("DEPRECATION")
    fun issue(context: Context, senderId: String, token: String) {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        Store(context).saveToken("", senderId, token, version.toString())
    }

    /** A new process as far as Firebase goes: no apps, no cached token store. */
    fun reset() {
        FirebaseApp.clearInstancesForTest()
        FirebaseMessaging.clearStoreForTest()
    }
}
