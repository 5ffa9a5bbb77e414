/*
 * Holds one call in the shape the batch upload sends: a call-log row plus the tags and note chosen
 * for the upload.
 */
package com.fenlavia.trail.data

/** One call as the backend takes it in a batch upload. */
data class CallDto(
    val number: String,
    val timestamp: Long,
    val type: Int,
    val duration: Long,
    val contactName: String?,
    val tags: List<String>,
    val note: String,
) {
    companion object {
        /**
         * Passes every argument through in order; annotationNote becomes note.
         */
        fun fromLog(
            number: String,
            timestampMs: Long,
            type: Int,
            duration: Long,
            contactName: String?,
            tags: List<String>,
            annotationNote: String,
        ) = CallDto(number, timestampMs, type, duration, contactName, tags, annotationNote)
    }
}
