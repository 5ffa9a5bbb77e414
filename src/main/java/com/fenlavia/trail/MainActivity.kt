/*
 * Hosts a single screen that flips between a login form and a call list, with every user action
 * forwarded to TrailViewModel and every displayed value pushed back through its LiveData
 * observers. onCreate wires things in a fixed order: views are bound first, then the list,
 * observers and click listeners, all of which use those views. Loading calls first needs call-log
 * and contacts permissions, either already held or granted through the launcher. App updates are
 * checked and installed through the view model, and a broadcast receiver opens the package
 * installer once the download completes.
 */
package com.fenlavia.trail

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.fenlavia.trail.ui.CallAdapter
import com.fenlavia.trail.ui.TrailViewModel

class MainActivity : AppCompatActivity() {

    private lateinit var viewModel: TrailViewModel
    private lateinit var adapter: CallAdapter

    private lateinit var viewFlipper: ViewFlipper
    private lateinit var statusText: TextView
    private lateinit var editBaseUrl: TextInputEditText
    private lateinit var editUsername: TextInputEditText
    private lateinit var editPassword: TextInputEditText
    private lateinit var buttonLogin: Button
    private lateinit var textServer: TextView
    private lateinit var editTags: TextInputEditText
    private lateinit var buttonLoad: Button
    private lateinit var buttonSync: Button
    private lateinit var buttonLogout: Button
    private lateinit var buttonCheckUpdate: Button
    private lateinit var buttonInstallUpdate: Button
    private lateinit var recyclerCalls: RecyclerView

    /**
     * Runs with the user's answer to the permission dialog and loads calls only if every requested
     * permission was granted. An empty result map also counts as all granted, because all() is
     * true on no elements.
     */
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val allGranted = result.values.all { it }
        if (allGranted) {
            viewModel.loadCalls()
        } else {
            statusText.text = "Call log and contacts permissions are required"
        }
    }

    /** Ends the download state and hands the finished APK to the package installer. */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.markDownloadComplete()
            // Takes the finished download's id from the broadcast, or -1 when the extra is absent,
            // and asks DownloadManager for that file's content URI.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val apk = getSystemService(DownloadManager::class.java).getUriForDownloadedFile(id)
            // Opens the file with the package-archive MIME type and grants read access to the URI
            // so that the installer app can open it.
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The ViewModelProvider keeps this instance across configuration changes, so the login
        // state, loaded calls and selection outlive a recreated activity.
        viewModel = ViewModelProvider(this)[TrailViewModel::class.java]
        adapter = CallAdapter { call ->
            viewModel.toggleCall(call)
        }

        bindViews()
        setupRecycler()
        observeViewModel()
        setupListeners()

        // The DownloadManager's broadcast comes from outside the app.
        val downloadDone = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Passes the export flag only from TIRAMISU on, the first version that has this
        // three-argument overload and its RECEIVER_EXPORTED constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, downloadDone, RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, downloadDone)
        }

        // Asks for permissions only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            requestCallAndContactPermissionsIfNeeded()
        }
    }

    override fun onDestroy() {
        // Unregisters the receiver registered in onCreate, so that a later download broadcast does
        // not reach a destroyed activity.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    private fun bindViews() {
        viewFlipper = findViewById(R.id.viewFlipper)
        statusText = findViewById(R.id.statusText)
        editBaseUrl = findViewById(R.id.editBaseUrl)
        editUsername = findViewById(R.id.editUsername)
        editPassword = findViewById(R.id.editPassword)
        buttonLogin = findViewById(R.id.buttonLogin)
        textServer = findViewById(R.id.textServer)
        editTags = findViewById(R.id.editTags)
        buttonLoad = findViewById(R.id.buttonLoad)
        buttonSync = findViewById(R.id.buttonSync)
        buttonLogout = findViewById(R.id.buttonLogout)
        buttonCheckUpdate = findViewById(R.id.buttonCheckUpdate)
        buttonInstallUpdate = findViewById(R.id.buttonInstallUpdate)
        recyclerCalls = findViewById(R.id.recyclerCalls)
    }

    private fun setupRecycler() {
        recyclerCalls.layoutManager = LinearLayoutManager(this)
        recyclerCalls.adapter = adapter
    }

    private fun observeViewModel() {
        viewModel.baseUrl.observe(this) {
            editBaseUrl.setText(it)
            textServer.text = it
        }
        viewModel.username.observe(this) { editUsername.setText(it) }
        // Child 1 of the flipper is shown when logged in and child 0 otherwise. Any change in
        // login state disables the install button until updateInfo reports a newer version again.
        viewModel.loggedIn.observe(this) { isLoggedIn ->
            viewFlipper.displayedChild = if (isLoggedIn) 1 else 0
            buttonInstallUpdate.isEnabled = false
        }
        // While a request is in flight, every action button except install is disabled. The
        // install button is governed only by updateInfo.
        viewModel.isLoading.observe(this) { isLoading ->
            buttonLogin.isEnabled = !isLoading
            buttonLoad.isEnabled = !isLoading
            buttonSync.isEnabled = !isLoading
            buttonLogout.isEnabled = !isLoading
            buttonCheckUpdate.isEnabled = !isLoading
        }
        viewModel.status.observe(this) { statusText.text = it }
        viewModel.calls.observe(this) { calls -> adapter.submitList(calls) }
        viewModel.selectedCalls.observe(this) { selected -> adapter.setSelected(selected) }
        viewModel.updateInfo.observe(this) { update ->
            buttonInstallUpdate.isEnabled = update?.isNewer == true
        }
        viewModel.isDownloadingUpdate.observe(this) { isDownloading ->
            buttonInstallUpdate.text = if (isDownloading) "Downloading..." else "Install update"
        }
    }

    private fun setupListeners() {
        // Copies all three form fields into the view model before login() runs. A null editor text
        // becomes an empty string.
        buttonLogin.setOnClickListener {
            viewModel.setBaseUrl(editBaseUrl.text?.toString().orEmpty())
            viewModel.setUsername(editUsername.text?.toString().orEmpty())
            viewModel.setPassword(editPassword.text?.toString().orEmpty())
            viewModel.login()
        }

        buttonLoad.setOnClickListener {
            requestCallAndContactPermissionsIfNeeded()
        }

        buttonSync.setOnClickListener {
            // Tags are stored before syncSelected runs.
            viewModel.setTags(editTags.text?.toString().orEmpty())
            viewModel.syncSelected()
        }

        buttonLogout.setOnClickListener {
            viewModel.logout()
        }

        buttonCheckUpdate.setOnClickListener {
            viewModel.checkForUpdate()
        }

        buttonInstallUpdate.setOnClickListener {
            viewModel.installUpdate()
        }
    }

    /**
     * Collects only the permissions that are not yet granted. For example, if the call log is
     * already granted and contacts are not, a one-item array is requested, and the launcher
     * callback then loads the calls. When nothing is missing, the calls load directly.
     */
    private fun requestCallAndContactPermissionsIfNeeded() {
        val permissions = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALL_LOG
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions += Manifest.permission.READ_CALL_LOG
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions += Manifest.permission.READ_CONTACTS
        }

        if (permissions.isNotEmpty()) {
            requestPermissionsLauncher.launch(permissions.toTypedArray())
        } else {
            viewModel.loadCalls()
        }
    }
}
