/*
 * Drives MainActivity through Player, step by step, against a MockWebServer whose address is
 * stored as the app's server URL. answer() queues one response per expected request, and
 * requests() reads back what arrived. The tests check the screen text, the preferences, the
 * recorded statuses or the request bodies. setUp clears two static singletons so each test's new
 * Application gets a fresh view model factory and database. loggedInWithCalls seeds two calls and
 * a contact, grants both permissions and logs in, which leaves one request recorded.
 */
package com.fenlavia.trail

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.fenlavia.trail.data.Prefs
import com.fenlavia.trail.data.TrailRepository
import com.fenlavia.trail.data.db.AppDatabase
import com.fenlavia.trail.data.db.CallEntity
import com.fenlavia.trail.ui.TrailViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Each job of the app, driven through MainActivity as a user would, against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Lazy, so Player and its provider are created only on first use in a test, after setUp has
     * reset the singletons and set the server URL.
     */
    private val player by lazy { Player() }
    /**
     * Every status value sent while observed, in order and with repeats.
     */
    private val statuses = mutableListOf<String>()

    @Before
    fun setUp() {
        // Robolectric gives each test a new Application, which these singletons would not see.
        for ((type, field) in listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance", AppDatabase::class.java to "instance")) {
            // Each static field is found by name and set to null through reflection, so the next
            // getInstance call builds it anew for this test's Application.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        server.start()
        // The server's root URL, with its trailing slash, becomes the base URL for every backend
        // call.
        Prefs(app).baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Plays the steps and returns the screen; every status shown since start is kept in [statuses]. */
    private fun play(vararg steps: String): String {
        for (step in steps) {
            player.play(step)
            // Observed right after start, since the view model exists only once the activity does.
            if (step == "start") ViewModelProvider(player.activity)[TrailViewModel::class.java].status.observeForever { statuses += it }
        }
        return player.screen()
    }

    /** What the app sent so far, in order. */
    private fun requests() = List(server.requestCount) { server.takeRequest() }

    /**
     * Responses are served one per request, in the order they were queued.
     */
    private fun answer(code: Int, body: String = "{}") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Rebuilds the text a row shows, with the call time in the default locale and time zone; ms
     * 1700000000000 and 65 s give "Ann Smith | +447700900123 · <time> · 65s".
     */
    private fun row(ticked: String, name: String, number: String, ms: Long, seconds: Int) =
        "$ticked $name | $number · ${SimpleDateFormat("MMM dd HH:mm", Locale.getDefault()).format(Date(ms))} · ${seconds}s"

    /** Logged in with both permissions held, after two calls, the first from a contact saved in another format. */
    private fun loggedInWithCalls(): String {
        // The reply to the login; the load that follows the login sends no request.
        answer(200)
        // The permissions are held before start, so the activity loads calls instead of asking.
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_CONTACTS)
        // The contact is saved as 07700-900123, whose last nine digits match those of
        // +447700900123, so that call is named Ann Smith.
        return play(
            "call +447700900123 1700000000000 1 65", "call 555123 1700000100000 2 10", "contact 07700-900123 Ann Smith",
            "start", "type editUsername ann", "type editPassword secret", "click buttonLogin",
        )
    }

    @Test
    fun startOpensLoginPageWithSavedLoginAndAsksPermissionOnce() {
        Prefs(app).username = "ann"
        val screen = play("start")
        // A saved username means the page asks only for the password.
        assertTrue(screen.startsWith("page: login\nstatus: Enter password to continue\nserver: ${server.url("/")}"))
        assertEquals(server.url("/").toString(), player.view<TextView>("editBaseUrl").text.toString())
        assertEquals("ann", player.view<TextView>("editUsername").text.toString())
        assertTrue(screen.contains("started: android.content.pm.action.REQUEST_PERMISSIONS"))
        // The recreated activity makes no new request, so the permission is asked for only once.
        player.controller!!.recreate()
        assertNull(shadowOf(player.activity).lastRequestedPermission)
    }

    @Test
    fun startLoadsCallsWhenPermissionsAreHeld() {
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_CONTACTS)
        // With both permissions already held, start loads the one seeded call at once and starts
        // no permission request.
        val screen = play("call 555123 1700000100000 2 10", "start")
        assertTrue(screen.contains("status: 1 calls loaded"))
        assertFalse(screen.contains("REQUEST_PERMISSIONS"))
    }

    @Test
    fun loginSavesUsernameShowsCallsPageAndLoadsCalls() {
        val screen = loggedInWithCalls()
        // single() fails unless exactly one request reached the server.
        assertEquals("/api/login", requests().single().path)
        assertEquals("ann", Prefs(app).username)
        assertTrue(screen.startsWith("page: calls\nstatus: 2 calls loaded"))
        // The login status comes first, then the load's count.
        assertEquals(listOf("Logged in", "2 calls loaded"), statuses.takeLast(2))
    }

    @Test
    fun loginErrors() {
        answer(401)
        // A blank password stops the login before any request is sent, as the zero request count
        // shows.
        assertTrue(play("start", "type editUsername ann", "click buttonLogin").contains("status: Enter username and password"))
        assertEquals(0, server.requestCount)
        // The queued 401 is used here, and its code appears in the status.
        assertTrue(play("type editPassword wrong", "click buttonLogin").contains("status: Login error: Login failed: 401"))
        // Pointing the URL at port 1 makes the connection fail, and the page stays on login.
        val screen = play("type editBaseUrl http://localhost:1", "click buttonLogin")
        assertTrue(screen.startsWith("page: login\nstatus: Login error: Failed to connect to localhost"))
    }

    @Test
    fun loadNamesCallsFromContactsStoresEachOnceAndTicksAll() {
        loggedInWithCalls()
        // The second load finds all three calls already stored, so the count stays at three.
        val screen = play("call 555999 1700000200000 3 0", "click buttonLoad", "click buttonLoad")
        assertTrue(screen.contains("status: 3 calls loaded"))
        // Rows are newest first and all ticked; calls with no contact show their number as the
        // name.
        assertTrue(screen.endsWith(listOf(
            row("[x]", "555999", "555999", 1700000200000, 0),
            row("[x]", "555123", "555123", 1700000100000, 10),
            row("[x]", "Ann Smith", "+447700900123", 1700000000000, 65),
        ).joinToString("\n")))
    }

    @Test
    fun loadReadsOnlyCallsNewerThanLastSyncBesideStoredOnes() {
        // Only calls after 1700000050000 are read, which keeps the call at 1700000100000 and drops
        // Ann Smith's at 1700000000000.
        Prefs(app).lastSyncTimestamp = 1700000050000
        // This unsynced stored call is listed beside the new one, though its timestamp of 1 is
        // older than the last sync.
        runBlocking { TrailRepository(app).saveCalls(listOf(CallEntity(number = "555000", timestamp = 1, type = 1, duration = 5, contactName = null, synced = false))) }
        val screen = loggedInWithCalls()
        assertTrue(screen.contains("status: 2 calls loaded"))
        assertTrue(screen.contains("555123 | 555123") && screen.contains("555000 | 555000") && !screen.contains("Ann"))
    }

    @Test
    fun loadWithoutPermissionAsksAndRefusalIsShown() {
        // The first refusal comes at start, and the load that follows asks again.
        play("start", "deny")
        val screen = play("click buttonLoad")
        assertTrue(screen.contains("started: android.content.pm.action.REQUEST_PERMISSIONS"))
        assertTrue(play("deny").contains("status: Call log and contacts permissions are required"))
    }

    @Test
    fun tapOrCheckboxTogglesAndOnlyTickedCallsAreUploaded() {
        loggedInWithCalls()
        // tap counts from 1, so tap 1 toggles 555123, the newest call.
        assertTrue(play("tap 1").contains("[ ] 555123"))
        assertTrue(play("tap 1").contains("[x] 555123"))
        // row() takes a 0-based index, so 1 here is the Ann Smith row; clicking its checkbox
        // unticks it.
        player.row(1).check.performClick()
        assertTrue(player.screen().contains("[ ] Ann Smith"))
        answer(200, """{"created":1}""")
        play("click buttonSync")
        val upload = requests().last().body.readUtf8()
        // Only the still-ticked 555123 is in the body.
        assertTrue(upload.contains("555123") && !upload.contains("+447700900123"))
    }

    @Test
    fun uploadSendsTagsAndNoteMarksSyncedAndReloads() {
        loggedInWithCalls()
        answer(200, """{"created":2}""")
        // The step types " a, ,b", and the upload sends ["a","b"], so the parts are trimmed and
        // the empty one is dropped.
        val screen = play("type editTags  a, ,b ", "click buttonSync")
        val upload = requests().last()
        assertEquals("/api/calls/batch", upload.path)
        assertTrue(upload.body.readUtf8().contains(""""tags":["a","b"],"note":"Uploaded from Android companion""""))
        // The reload after the upload finds nothing unsynced, so no calls are listed.
        assertEquals(listOf("Uploaded 2 calls", "0 calls loaded"), statuses.takeLast(2))
        // No rows follow the install line, which stays disabled because no update was checked.
        assertTrue(screen.endsWith("(disabled)"))
        // The last sync time becomes the newest uploaded call's timestamp, not the time of the
        // upload.
        assertEquals(1700000100000, Prefs(app).lastSyncTimestamp)
    }

    @Test
    fun uploadErrors() {
        loggedInWithCalls()
        answer(500)
        assertTrue(play("click buttonSync").contains("status: Upload error: Upload failed: 500"))
        // The calls from the failed upload are still listed after a reload.
        assertTrue(play("click buttonLoad").contains("status: 2 calls loaded"))
        // Unticking both rows stops the upload before any request, so the two requests are the
        // login and the failed upload.
        assertTrue(play("tap 1", "tap 2", "click buttonSync").contains("status: No calls selected"))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun logoutReturnsToLoginWithListEmptiedAndLoginForgotten() {
        loggedInWithCalls()
        val screen = play("click buttonLogout")
        // The whole screen is compared: no rows remain and the install button is disabled.
        assertEquals("page: login\nstatus: Logged out\nserver: ${server.url("/")}\ninstall: Install update (disabled)", screen)
        assertEquals("", Prefs(app).username)
    }

    @Test
    fun checkForUpdateComparesServerBuildWithThisApp() {
        // One reply is queued for each of three checks, in order: build 2, build 1, then a 404.
        // Build 2 counts as new and build 1 as up to date, so the installed version code is 1.
        answer(200, """{"build":2,"size":3145728,"url":"http://localhost/apk"}""")
        answer(200, """{"build":1,"size":3145728,"url":"http://localhost/apk"}""")
        answer(404)
        play("start")
        // 3145728 bytes, which is 3 × 1024 × 1024, is shown as 3 MB.
        assertTrue(play("click buttonCheckUpdate").contains("status: New version available (3 MB)"))
        assertTrue(player.screen().contains("install: Install update (enabled)"))
        assertTrue(play("click buttonCheckUpdate").contains("status: App is up to date"))
        assertTrue(player.screen().contains("install: Install update (disabled)"))
        assertTrue(play("click buttonCheckUpdate").contains("status: Could not check for updates"))
        assertEquals("/api/apk/latest", requests().last().path)
    }

    @Test
    fun installDownloadsNewerBuildAndHandsItToInstaller() {
        val apk = server.url("/apk/trail.apk")
        answer(200, """{"build":1,"size":1,"url":"$apk"}""")
        answer(200, """{"build":2,"size":1,"url":"$apk"}""")
        // Build 1 comes first here, so the first install attempt has no update to install.
        assertTrue(play("start", "click buttonCheckUpdate", "click buttonInstallUpdate").contains("status: No update to install"))
        val refused = play("click buttonCheckUpdate", "click buttonInstallUpdate")
        // Build 2 is newer, but installing apps from this app is not allowed yet.
        assertTrue(refused.contains("status: Allow installing apps from this app in system settings"))
        val downloading = play("allow-installs", "click buttonInstallUpdate")
        assertTrue(downloading.contains("status: Downloading update..."))
        // The button text changes while the download runs, and the request goes to the APK URL
        // from the reply.
        assertTrue(downloading.contains("install: Downloading... (enabled)\ndownload: $apk"))
        val done = play("download-done")
        assertTrue(done.contains("install: Install update (enabled)"))
        // Once the download completes, the APK is opened with a VIEW intent on its download
        // content URI, id 0, with the package-archive type.
        assertTrue(done.contains("started: android.intent.action.VIEW content://downloads/all_downloads/0 application/vnd.android.package-archive"))
    }
}
