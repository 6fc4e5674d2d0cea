/*
 * Keeps the listener switch in a private preferences file. Listening counts as enabled until set
 * otherwise, and setEnabled throws if the synchronous commit fails.
 */
package com.garlavio.door

import android.content.Context

internal object ListeningPreferences {
  private const val NAME = "door-listener"
  private const val ENABLED = "enabled"

  fun enabled(context: Context) =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(ENABLED, true)

  fun setEnabled(context: Context, enabled: Boolean) {
    check(
      context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(ENABLED, enabled)
        .commit()
    )
  }
}
