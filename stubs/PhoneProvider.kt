// Stand-in for the phone's call log (CallLog.Calls) and contacts' phone numbers
// (ContactsContract.CommonDataKinds.Phone) under Robolectric: one ContentProvider over an in-memory
// SQLite database, registered by the start (AppRun) and the tests for both authorities.
package com.fenlavia.trail.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import org.robolectric.Robolectric

class PhoneProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Only the four columns the app reads exist, while the system call log has many more, so a
        // query naming any other column fails here.
        db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER, duration INTEGER)")
        db.execSQL("CREATE TABLE phones (data1 TEXT, display_name TEXT)")
        return true
    }

    private fun table(uri: Uri) = if (uri.authority == CallLog.AUTHORITY) "calls" else "phones"

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?,
    ): Cursor = db.query(table(uri), projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun getType(uri: Uri): String? = null

    /**
     * Updates and deletes change nothing and report zero rows, whereas the system providers apply
     * them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install(): PhoneProvider =
            Robolectric.setupContentProvider(PhoneProvider::class.java, "${CallLog.AUTHORITY};${ContactsContract.AUTHORITY}")
    }
}
