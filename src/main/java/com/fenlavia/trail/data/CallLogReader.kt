/*
 * Reads the device call log through the content resolver and returns only rows strictly newer than
 * a given time, each cut down to number, date, type and duration.
 */
package com.fenlavia.trail.data

import android.content.Context
import android.provider.CallLog

object CallLogReader {

    data class Entry(val number: String, val timestamp: Long, val type: Int, val duration: Long)

    /** The call-log rows newer than [since] (epoch ms), newest first. */
    fun readRecentCalls(context: Context, since: Long): List<Entry> {
        val calls = mutableListOf<Entry>()
        /**
         * The projection order fixes the indexes 0 to 3 read below; a null cursor leaves the list
         * empty.
         */
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION),
            "${CallLog.Calls.DATE} > ?",
            arrayOf(since.toString()),
            "${CallLog.Calls.DATE} DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                // A null number becomes an empty string, so the row is still kept.
                calls += Entry(c.getString(0).orEmpty(), c.getLong(1), c.getInt(2), c.getLong(3))
            }
        }
        return calls
    }
}
