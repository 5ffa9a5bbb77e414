/*
 * Room database with the single calls table, opened lazily as one instance per process and built
 * on the application context.
 */
package com.fenlavia.trail.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CallEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun callDao(): CallDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Checked again under the lock, so two racing threads cannot both build a database.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "trail.db")
                .build().also { instance = it }
        }
    }
}
