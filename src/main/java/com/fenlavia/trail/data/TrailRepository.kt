/*
 * Connects the device call log, a local Room cache, stored preferences and the Trail backend.
 * loadLocalCalls reads calls newer than the stored last-sync timestamp, adds contact names,
 * inserts those not already in Room and returns every unsynced row. syncCalls uploads unsynced
 * entries in one batch and, on success, marks them synced and moves that timestamp forward, which
 * sets the lower bound for the next read. Update checks and downloads go through ApkUpdater, and
 * every suspending method runs on Dispatchers.IO.
 */
package com.fenlavia.trail.data

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.fenlavia.trail.data.db.AppDatabase
import com.fenlavia.trail.data.db.CallEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrailRepository(private val application: Application) {

    private val prefs = Prefs(application)
    /**
     * login and syncCalls each build their own client from the current baseUrl, so a changed URL
     * takes effect without recreating the repository.
     */
    private val api: TrailApi = TrailClient.create(prefs.baseUrl.trimEnd())
    private val db = AppDatabase.getInstance(application)
    private val callDao = db.callDao()

    /**
     * The setter trims trailing whitespace before storing, so the getter returns the trimmed
     * value.
     */
    var baseUrl: String
        get() = prefs.baseUrl
        set(value) { prefs.baseUrl = value.trimEnd() }

    var username: String
        get() = prefs.username
        set(value) { prefs.username = value }

    fun clearAuth() { prefs.clearAuth() }

    /**
     * Login against the backend.
     */
    suspend fun login(user: String, pass: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val client = TrailClient.create(baseUrl.trimEnd())
            val response = client.login(user, pass)
            if (response.isSuccessful) {
                // The username is stored only after a successful HTTP status.
                username = user
                Result.success(true)
            } else {
                // A non-2xx reply becomes a failure carrying the status code, for example "Login
                // failed: 401". Network or parsing exceptions are caught below instead.
                Result.failure(Exception("Login failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Read new calls from the device call log, cache them locally in Room,
     * and return the full set of unsynced calls.
     */
    suspend fun loadLocalCalls(): Result<List<CallEntity>> = withContext(Dispatchers.IO) {
        try {
            val hasCallLog = ContextCompat.checkSelfPermission(application, Manifest.permission.READ_CALL_LOG) ==
                    PackageManager.PERMISSION_GRANTED
            val hasContacts = ContextCompat.checkSelfPermission(application, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED

            // Call-log access is required, while contacts access is optional and only affects name
            // lookup.
            if (!hasCallLog) {
                return@withContext Result.failure(Exception("Call log permission required"))
            }

            // Only syncCalls advances this value, so calls read earlier but not yet uploaded come
            // back on the next read and are filtered by the exists check.
            val lastSync = prefs.lastSyncTimestamp

            // Read from system call log
            val deviceCalls = CallLogReader.readRecentCalls(application, lastSync)

            // Resolve contact names
            val lookup = if (hasContacts) ContactReader.buildLookup(application) else emptyMap<String, String>()

            // Each normalized variant of the number is tried in turn and the first match gives the
            // name. Without contacts permission the lookup map is empty, so the name is null.
            val entities = deviceCalls.mapNotNull { log ->
                val contactName = ContactReader.normalizePhoneVariants(log.number)
                    .firstNotNullOfOrNull { variant -> lookup[variant] }

                // Skip calls that are already stored
                val exists = callDao.exists(log.number, log.timestamp)
                // A call counts as already stored when a row has the same number and timestamp.
                if (exists > 0) {
                    null
                } else {
                    CallEntity(
                        number = log.number,
                        timestamp = log.timestamp,
                        type = log.type,
                        duration = log.duration,
                        contactName = contactName,
                        synced = false
                    )
                }
            }

            // Insert new calls into Room
            if (entities.isNotEmpty()) {
                callDao.insertAll(entities)
            }

            // Return all unsynced calls for the UI
            val unsynced = callDao.getUnsynced()
            // The result includes older unsynced rows cached by earlier runs, not only the ones
            // just inserted.
            Result.success(unsynced)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sync a list of calls to the server, then mark them as synced in Room.
     */
    suspend fun syncCalls(calls: List<CallEntity>, tags: List<String>): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // Entries already flagged as synced are dropped, and an empty remainder returns 0
            // without any network call.
            val callsToSync = calls.filter { !it.synced }
            if (callsToSync.isEmpty()) return@withContext Result.success(0)

            val client = TrailClient.create(baseUrl.trimEnd())
            val dtos = callsToSync.map { entity ->
                CallDto.fromLog(
                    number = entity.number,
                    timestampMs = entity.timestamp,
                    type = entity.type,
                    duration = entity.duration,
                    contactName = entity.contactName,
                    tags = tags,
                    annotationNote = "Uploaded from Android companion"
                )
            }

            val response = client.uploadCalls(TrailApi.BatchCallRequest(dtos))
            if (response.isSuccessful) {
                // This count comes from the server body and falls back to 0 when the body is
                // absent, so it can differ from the number of calls sent.
                val created = response.body()?.created ?: 0

                // Mark as synced in local DB
                val maxTimestamp = callsToSync.maxOfOrNull { it.timestamp } ?: System.currentTimeMillis()
                // Rows are marked only after a successful response, so a failed upload leaves them
                // unsynced for a later retry.
                callDao.markSynced(callsToSync.map { it.id })
                // The newest uploaded call's timestamp becomes the lower bound for the next
                // call-log read.
                prefs.lastSyncTimestamp = maxTimestamp

                Result.success(created)
            } else {
                Result.failure(Exception("Upload failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Save calls to Room without syncing to server. */
    suspend fun saveCalls(calls: List<CallEntity>): List<Long> = withContext(Dispatchers.IO) {
        // Unlike loadLocalCalls, this inserts without checking for existing number and timestamp
        // pairs, and it returns the ids reported by insertAll.
        callDao.insertAll(calls)
    }

    /** Check for a newer APK version. */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        ApkUpdater.checkForUpdate(application)
    }

    /** Whether this app can install APKs. */
    fun canInstallPackages(): Boolean = ApkUpdater.canInstallPackages(application)

    /** Start a download of the update APK. */
    fun startUpdateDownload(url: String): Long = ApkUpdater.startDownload(application, url)
}
