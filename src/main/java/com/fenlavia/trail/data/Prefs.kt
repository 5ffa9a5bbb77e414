/*
 * Wraps the private preferences file "trail", which holds the server URL, the last login name and
 * the last sync time; each setter writes through apply().
 */
package com.fenlavia.trail.data

import android.content.Context

class Prefs(context: Context) {

    private val prefs = context.getSharedPreferences("trail", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString("base_url", "http://localhost:8000/")
        set(value) = prefs.edit().putString("base_url", value).apply()

    var username: String
        get() = prefs.getString("username", "")
        set(value) = prefs.edit().putString("username", value).apply()

    var lastSyncTimestamp: Long
        get() = prefs.getLong("last_sync_timestamp", 0L)
        set(value) = prefs.edit().putLong("last_sync_timestamp", value).apply()

    /**
     * Only the username is removed, so it then reads back as empty; the server URL and sync time
     * stay.
     */
    fun clearAuth() = prefs.edit().remove("username").apply()
}
