/*
 * One stored call row; Room assigns id on insert when it is left at zero, and synced marks rows
 * already uploaded.
 */
package com.fenlavia.trail.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "calls")
data class CallEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: String,
    val timestamp: Long,
    val type: Int,
    val duration: Long,
    val contactName: String?,
    val synced: Boolean,
)
