/*
 * Queries the calls table: a duplicate check by number and timestamp, insertion, unsynced rows
 * newest first, and flagging uploaded rows by id.
 */
package com.fenlavia.trail.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CallDao {

    @Query("SELECT COUNT(*) FROM calls WHERE number = :number AND timestamp = :timestamp")
    fun exists(number: String, timestamp: Long): Int

    @Insert
    fun insertAll(calls: List<CallEntity>): List<Long>

    @Query("SELECT * FROM calls WHERE synced = 0 ORDER BY timestamp DESC")
    fun getUnsynced(): List<CallEntity>

    @Query("UPDATE calls SET synced = 1 WHERE id IN (:ids)")
    fun markSynced(ids: List<Long>)
}
