/*
 * Replays a text file of steps against the app under Robolectric and prints the screen after each
 * one. Player turns each step into a content insert, an activity lifecycle move, a view action, a
 * permission answer or a download event. After every step it drains the main looper until the view
 * model shows no load or update check running. It then describes the screen from the views, the
 * new download requests and the started intents. A "start" step creates the activity controller,
 * and it must come before any view, row or permission step.
 */
package com.fenlavia.trail

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenlavia.trail.stubs.PhoneProvider
import com.fenlavia.trail.ui.CallAdapter
import com.fenlavia.trail.ui.TrailViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The start: plays a steps file on the real app (see README): mvn -q test -Dtest=AppRun -Dsteps=FILE */
@RunWith(RobolectricTestRunner::class)
class AppRun {

    @Test
    fun run() {
        val player = Player()
        File(System.getProperty("steps")).forEachLine { line ->
            if (line.isNotBlank() && !line.startsWith("#")) {
                // The printed log alternates between each played line and the screen that line
                // left.
                player.play(line)
                println("> $line\n${player.screen()}")
            }
        }
    }
}

/** Plays one step on the app and tells what the screen shows; the tests drive the app with it too. */
class Player {

    private val app = RuntimeEnvironment.getApplication()
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
    /**
     * Counts the download requests screen() has already printed, so each request is listed only
     * once.
     */
    private var downloadsShown = 0
    var controller: ActivityController<MainActivity>? = null
    /**
     * Throws if read before a start step, because controller stays null until then.
     */
    val activity: MainActivity get() = controller!!.get()

    init {
        // Registers the in-memory call log and contacts provider before any step inserts into
        // them.
        PhoneProvider.install()
    }

    fun play(line: String) {
        val words = line.trim().split(" ")
        // Everything after the first two words, spaces kept: "contact 07700-900123 Ann Smith"
        // gives "Ann Smith", and "type editTags  a, ,b " gives " a, ,b". It is empty when there
        // are fewer than three words.
        val rest = line.trim().split(" ", limit = 3).getOrElse(2) { "" }
        // Word positions are fixed for each step. call takes the number, epoch ms, type and
        // seconds, and tap counts rows from 1. A missing or non-numeric word throws.
        when (words[0]) {
            "call" -> app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, words[1])
                put(CallLog.Calls.DATE, words[2].toLong())
                put(CallLog.Calls.TYPE, words[3].toInt())
                put(CallLog.Calls.DURATION, words[4].toLong())
            })
            "contact" -> app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.NUMBER, words[1])
                put(Phone.DISPLAY_NAME, rest)
            })
            "start" -> controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            "restart" -> {
                // The old activity is torn down first, so the new one goes through its whole setup
                // as it would after a relaunch.
                controller!!.pause().stop().destroy()
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            }
            "grant", "deny" -> answerPermissions(words[0] == "grant")
            "type" -> view<TextView>(words[1]).text = rest
            "click" -> view<View>(words[1]).performClick()
            "tap" -> row(words[1].toInt() - 1).itemView.performClick()
            "allow-installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            "download-done" -> {
                // Download ids are taken as 0-based in request order, so the latest request's id
                // is the count minus one: with two requests it is 1.
                val id = downloads.requestCount - 1L
                // The request is marked successful before the broadcast, so a receiver that
                // queries its status finds it complete.
                shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            }
            else -> error("Unknown step: $line")
        }
        // Every step ends by settling the app, so screen() reads the state left after asynchronous
        // work.
        waitIdle()
    }

    /** Answers as the system's permission dialog does, through the result the activity is waiting for. */
    private fun answerPermissions(granted: Boolean) {
        // The last permission request the activity made; its names and request code are sent back
        // in the answer.
        val asked = shadowOf(activity).lastRequestedPermission
        // Granting also marks the permissions as held for the app, so later permission checks
        // match the answer; a denial leaves them as they were.
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { result })
        // Delivers the answer as the activity result for a requestPermissions call, so the
        // activity's permission callback runs with these results.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer)
    }

    /** Drains the main looper until no login, load, upload or update check is in flight (10 s at most). */
    private fun waitIdle() {
        // Taken from the current activity so it is the same view model the activity uses; it is
        // null before start.
        val viewModel = controller?.let { ViewModelProvider(it.get())[TrailViewModel::class.java] }
        // 1000 rounds of about 10 ms give the 10 s bound; if work is still running after that, the
        // step returns anyway.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Both flags must be false, not null, so a LiveData that holds no value yet keeps the
            // loop waiting.
            if (viewModel == null || viewModel.isLoading.value == false && viewModel.isCheckingUpdate.value == false) return
            // Background work runs off the main looper, so the loop sleeps to let that work post
            // its results.
            Thread.sleep(10)
        }
    }

    /**
     * Looks the id up by its resource name at runtime, so steps can name views as the layout does.
     */
    fun <T : View> view(id: String): T = activity.findViewById(activity.resources.getIdentifier(id, "id", activity.packageName))

    fun row(position: Int): CallAdapter.ViewHolder {
        val recycler = view<RecyclerView>("recyclerCalls")
        val adapter = recycler.adapter as CallAdapter
        // Creates and binds a fresh holder for the position instead of looking for one on screen,
        // so any position can be read whatever is laid out.
        return adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, position) }
    }

    fun screen(): String {
        if (controller == null) return "(not started)"
        val install = view<Button>("buttonInstallUpdate")
        // Child 0 of the flipper is reported as the login page and any other child as the calls
        // page.
        val lines = mutableListOf(
            "page: " + if (view<ViewFlipper>("viewFlipper").displayedChild == 0) "login" else "calls",
            "status: " + view<TextView>("statusText").text,
            "server: " + view<TextView>("textServer").text,
            "install: ${install.text} (" + (if (install.isEnabled) "enabled)" else "disabled)"),
        )
        repeat(view<RecyclerView>("recyclerCalls").adapter!!.itemCount) {
            val row = row(it)
            // One line per adapter item: its tick mark, then the name and details texts.
            lines += (if (row.check.isChecked) "[x] " else "[ ] ") + "${row.name.text} | ${row.details.text}"
        }
        while (downloadsShown < downloads.requestCount) {
            // Only requests not printed before are listed, and downloadsShown moves past each one.
            lines += "download: " + shadowOf(downloads.getRequest((downloadsShown++).toLong())).uri
        }
        // nextStartedActivity removes each intent as it is read, so every started activity is
        // printed once and the sequence ends at null.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            lines += "started: ${it.action} ${it.data} ${it.type}"
        }
        return lines.joinToString("\n")
    }
}
