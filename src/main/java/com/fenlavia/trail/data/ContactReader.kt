package com.fenlavia.trail.data

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone

object ContactReader {

    /** Every variant of every contact phone number, mapped to the contact's name. */
    fun buildLookup(context: Context): Map<String, String> {
        val lookup = mutableMapOf<String, String>()
        context.contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME), null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows with no display name are skipped, so their numbers never get a name.
                val name = c.getString(1) ?: continue
                // When two contacts share a variant, the first row read keeps it; rows come
                // unsorted.
                normalizePhoneVariants(c.getString(0).orEmpty()).forEach { lookup.putIfAbsent(it, name) }
            }
        }
        return lookup
    }

    /**
     * The digits, then their last nine, which drop the country code or trunk prefix: "07700 900123"
     * and "+447700900123" share "700900123".
     */
    fun normalizePhoneVariants(number: String): List<String> {
        val digits = number.filter { it.isDigit() }
        // An empty or digitless number gives an empty list, and a number of nine digits or fewer
        // gives one variant: "555123" gives ["555123"].
        return listOf(digits, digits.takeLast(9)).filter { it.isNotEmpty() }.distinct()
    }
}
