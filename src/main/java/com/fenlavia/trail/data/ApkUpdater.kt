package com.fenlavia.trail.data

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.URL

object ApkUpdater {

    /** The backend's latest APK against this app's version code, or null when the check fails. */
    fun checkForUpdate(context: Context): UpdateInfo? = try {
        val latest = JSONObject(URL(Prefs(context).baseUrl.trimEnd().trimEnd('/') + "/api/apk/latest").readText())
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        val build = latest.getLong("build")
        // A newer build only when the server's build is strictly above the installed version code;
        // an equal build counts as up to date.
        UpdateInfo(latest.getString("url"), build, latest.getLong("size"), installed, build > installed)
    } catch (e: Exception) {
        // Network errors, non-2xx replies and JSON missing "build", "url" or "size" all end here
        // as null.
        null
    }

    fun canInstallPackages(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Hands the APK's download to the system DownloadManager and returns its id. */
    fun startDownload(context: Context, url: String): Long =
        context.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse(url)))
}
