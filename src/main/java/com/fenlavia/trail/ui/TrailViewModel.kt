/*
 * Holds the screen state for login, the call list and its selection, upload, and app update, each
 * exposed as read-only LiveData backed by a private mutable copy. Repository work runs in
 * viewModelScope between setting and clearing a flag, and the outcome is reported through status.
 * A successful login triggers loadCalls, which selects every loaded call. toggleCall edits that
 * selection, and syncSelected uploads it with the parsed tags and then reloads. checkForUpdate
 * stores the UpdateInfoUi that installUpdate needs, and markDownloadComplete must be called from
 * outside to clear the download flag.
 */
package com.fenlavia.trail.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenlavia.trail.data.TrailRepository
import com.fenlavia.trail.data.db.CallEntity
import kotlinx.coroutines.launch

class TrailViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TrailRepository(application)

    /**
     * Seeded from the repository; setBaseUrl writes changes back, unlike setUsername, which only
     * updates this LiveData.
     */
    private val _baseUrl = MutableLiveData(repository.baseUrl)
    val baseUrl: LiveData<String> = _baseUrl

    private val _username = MutableLiveData(repository.username)
    val username: LiveData<String> = _username

    /**
     * Never loaded from the repository, so the user must type the password on every launch.
     */
    private val _password = MutableLiveData("")
    val password: LiveData<String> = _password

    private val _loggedIn = MutableLiveData(false)
    val loggedIn: LiveData<Boolean> = _loggedIn

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _status = MutableLiveData("")
    val status: LiveData<String> = _status

    private val _calls = MutableLiveData<List<CallEntity>>(emptyList())
    val calls: LiveData<List<CallEntity>> = _calls

    private val _selectedCalls = MutableLiveData<Set<CallEntity>>(emptySet())
    val selectedCalls: LiveData<Set<CallEntity>> = _selectedCalls

    private val _tags = MutableLiveData("")
    val tags: LiveData<String> = _tags

    private val _updateInfo = MutableLiveData<UpdateInfoUi?>(null)
    val updateInfo: LiveData<UpdateInfoUi?> = _updateInfo

    private val _isCheckingUpdate = MutableLiveData(false)
    val isCheckingUpdate: LiveData<Boolean> = _isCheckingUpdate

    private val _isDownloadingUpdate = MutableLiveData(false)
    val isDownloadingUpdate: LiveData<Boolean> = _isDownloadingUpdate

    init {
        // If we have a saved username, we can skip entering it
        if (repository.username.isNotBlank()) {
            _status.value = "Enter password to continue"
        }
    }

    fun setBaseUrl(url: String) {
        _baseUrl.value = url
        repository.baseUrl = url
    }

    fun setUsername(value: String) {
        _username.value = value
    }

    fun setPassword(value: String) {
        _password.value = value
    }

    fun setTags(value: String) {
        _tags.value = value
    }

    fun login() {
        // Null LiveData values count as blank and stop the login below.
        val user = _username.value ?: ""
        val pass = _password.value ?: ""

        if (user.isBlank() || pass.isBlank()) {
            _status.value = "Enter username and password"
            return
        }

        _isLoading.value = true
        viewModelScope.launch {
            val result = repository.login(user, pass)
            // Cleared on both success and failure, since it runs before the result is inspected.
            _isLoading.value = false
            result
                .onSuccess {
                    _loggedIn.value = true
                    _status.value = "Logged in"
                    // loadCalls sets isLoading true again, so the indicator briefly turns off and
                    // back on.
                    loadCalls() // Auto-load calls after login
                }
                .onFailure { e ->
                    _status.value = "Login error: ${e.message}"
                }
        }
    }

    fun logout() {
        _loggedIn.value = false
        _password.value = ""
        // Also empties the list and selection so no calls stay visible after logout.
        repository.clearAuth()
        _calls.value = emptyList()
        _selectedCalls.value = emptySet()
        _status.value = "Logged out"
    }

    fun loadCalls() {
        _isLoading.value = true
        viewModelScope.launch {
            val result = repository.loadLocalCalls()
            _isLoading.value = false
            result
                .onSuccess { list ->
                    _calls.value = list
                    // Every loaded call is preselected and any earlier selection is replaced,
                    // including after the reload that follows an upload.
                    _selectedCalls.value = list.toSet()
                    _status.value = "${list.size} calls loaded"
                }
                .onFailure { e ->
                    _status.value = "Read error: ${e.message}"
                }
        }
    }

    fun toggleCall(call: CallEntity) {
        val current = _selectedCalls.value ?: emptySet()
        // Assigns a new immutable set so observers get a fresh value; current + call on an absent
        // call adds it, and minus removes it.
        _selectedCalls.value = if (current.contains(call)) current - call else current + call
    }

    fun syncSelected() {
        val selected = _selectedCalls.value ?: emptySet()
        if (selected.isEmpty()) {
            _status.value = "No calls selected"
            return
        }

        // For example, " a, ,b " becomes ["a", "b"]; null or empty tags give an empty list.
        val tagsList = _tags.value?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()

        _isLoading.value = true
        viewModelScope.launch {
            // The selection is copied before launch, so toggles made during the upload don't
            // change what is sent.
            val result = repository.syncCalls(selected.toList(), tagsList)
            _isLoading.value = false
            result
                .onSuccess { created ->
                    _status.value = "Uploaded $created calls"
                    loadCalls() // Refresh list
                }
                .onFailure { e ->
                    _status.value = "Upload error: ${e.message}"
                }
        }
    }

    // Update methods
    fun checkForUpdate() {
        _isCheckingUpdate.value = true
        viewModelScope.launch {
            val info = repository.checkForUpdate()
            _isCheckingUpdate.value = false
            if (info != null) {
                _updateInfo.value = UpdateInfoUi(
                    url = info.url,
                    serverBuild = info.serverBuild,
                    serverSize = info.serverSize,
                    installedBuild = info.installedBuild,
                    isNewer = info.isNewer
                )
                // Integer division truncates to whole MiB: 5,500,000 bytes shows 5 MB, and
                // anything under 1,048,576 bytes shows 0 MB.
                val msg = if (info.isNewer) "New version available (${info.serverSize / 1024 / 1024} MB)"
                          else "App is up to date"
                _status.value = msg
            } else {
                _status.value = "Could not check for updates"
                // Clearing the stale info makes a later installUpdate return silently.
                _updateInfo.value = null
            }
        }
    }

    fun installUpdate() {
        // Returns without a message when no check has succeeded yet.
        val info = _updateInfo.value ?: return
        if (!info.isNewer) {
            _status.value = "No update to install"
            return
        }

        // Checked before downloading so the user isn't left with a file the app is not allowed to
        // install.
        if (!repository.canInstallPackages()) {
            _status.value = "Allow installing apps from this app in system settings"
            return
        }

        // Stays true until markDownloadComplete is called; nothing here resets it.
        _isDownloadingUpdate.value = true
        // Runs outside a coroutine and returns at once; the download finishes independently.
        repository.startUpdateDownload(info.url)
        _status.value = "Downloading update..."
    }

    fun markDownloadComplete() {
        _isDownloadingUpdate.value = false
    }
}
