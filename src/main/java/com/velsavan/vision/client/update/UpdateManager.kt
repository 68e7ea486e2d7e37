package com.velsavan.vision.client.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.ContextCompat
import com.velsavan.vision.core.model.UpdateStatus
import com.velsavan.vision.core.util.SemVer
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private val logger = KotlinLogging.logger {}

/**
 * Runs OTA updates: download the APK into the app's cache, check its SHA-256, hand it to
 * [PackageInstaller]. [state] follows each step (DOWNLOADING, DOWNLOADED, INSTALLING,
 * PENDING_RESTART, or FAILED with the error).
 *
 * @param context Android context (cache directory, package installer).
 * @param currentVersion The running app's version; only newer versions are installed.
 */
class UpdateManager(
    private val context: Context,
    private val currentVersion: String,
    private val httpClient: HttpClient = HttpClient(OkHttp),
) {
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** One update at a time. */
    private val updateMutex = Mutex()
    /**
     * Guards registering the install receiver at most once per manager, on the first install.
     */
    private val receiverRegistered = AtomicBoolean(false)

    /**
     * Receives the installer's result for a committed session: asks the user to confirm when the
     * system requires it, and turns a failed install into FAILED.
     */
    private val installStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a status counts as a failure.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The untyped overload is used because the typed one needs API 33.
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        // A receiver's context is not an activity, so NEW_TASK is required to open
                        // the confirmation screen.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                // Success only logs; the state stays as handleUpdateCommand left it.
                PackageInstaller.STATUS_SUCCESS -> logger.info { "Update installed" }
                else -> {
                    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?: "Install failed with status $status"
                    logger.error { "Update install failed: $message" }
                    // copy keeps the target version of the update in flight; this can replace
                    // PENDING_RESTART set after the commit.
                    _state.value = _state.value.copy(status = UpdateStatus.FAILED, errorMessage = message)
                }
            }
        }
    }

    /**
     * Handle an update command. A version not newer than the running one is ignored, as is a
     * command that arrives while another update runs.
     *
     * @param scheduledAt Epoch milliseconds to start at; null or past starts now.
     * @param checksum Expected SHA-256 of the APK in hex; null skips the check.
     */
    suspend fun handleUpdateCommand(
        targetVersion: String,
        downloadUrl: String,
        mandatory: Boolean,
        scheduledAt: Long?,
        checksum: String?,
    ) {
        // Checked before taking the lock, so an older or equal version never blocks a real update.
        if (!SemVer.isNewer(targetVersion, currentVersion)) {
            logger.info { "Ignoring update to $targetVersion: not newer than $currentVersion" }
            return
        }
        // tryLock, not lock: a second command returns at once instead of waiting behind a
        // scheduled delay that may be long.
        if (!updateMutex.tryLock()) {
            logger.warn { "Ignoring update to $targetVersion: another update is in progress" }
            return
        }
        try {
            val previous = _state.value
            // A repeated command for a version already handed to the installer does nothing; after
            // FAILED the same version is tried again.
            if (previous.isComplete && previous.targetVersion == targetVersion) {
                logger.info { "Update to $targetVersion already handed to the installer" }
                return
            }
            logger.info { "Update to $targetVersion accepted (mandatory=$mandatory, scheduledAt=$scheduledAt)" }
            _state.value = UpdateState(UpdateStatus.AVAILABLE, targetVersion)

            // Null or past times give a wait of zero or less and start now; scheduledAt 10 s ahead
            // waits 10000 ms. The lock is held while waiting, so other commands are ignored
            // meanwhile.
            val waitMs = (scheduledAt ?: 0L) - System.currentTimeMillis()
            if (waitMs > 0) {
                logger.info { "Update to $targetVersion scheduled in ${waitMs}ms" }
                delay(waitMs)
            }

            // The file lives under cacheDir/updates and is named by version, for example
            // update-2.1.0.apk.
            val apk = File(File(context.cacheDir, UPDATE_DIR), "update-$targetVersion.apk")
            try {
                _state.value = UpdateState(UpdateStatus.DOWNLOADING, targetVersion)
                val sha256 = download(downloadUrl, apk)
                _state.value = UpdateState(UpdateStatus.DOWNLOADED, targetVersion)

                // A blank checksum counts as none; hex is compared ignoring case against the
                // lowercase digest.
                val expected = checksum?.trim()?.takeIf { it.isNotEmpty() }
                if (expected != null && !expected.equals(sha256, ignoreCase = true)) {
                    throw IOException("Checksum mismatch: expected $expected, got $sha256")
                }

                _state.value = UpdateState(UpdateStatus.INSTALLING, targetVersion)
                install(apk)
                _state.value = UpdateState(UpdateStatus.PENDING_RESTART, targetVersion)
                logger.info { "Update to $targetVersion handed to the installer" }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(e) { "Update to $targetVersion failed" }
                // Falls back to toString for exceptions without a message.
                _state.value = UpdateState(UpdateStatus.FAILED, targetVersion, e.message ?: e.toString())
            } finally {
                // The installer session holds its own copy once written.
                apk.delete()
            }
        } finally {
            // Released on every path: early returns, failures and cancellation.
            updateMutex.unlock()
        }
    }

    /** Downloads [url] to [dest] and returns the file's SHA-256 in lowercase hex. */
    private suspend fun download(url: String, dest: File): String = withContext(Dispatchers.IO) {
        // Creates the updates directory on first use.
        dest.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        // execute streams the body, so the APK is never held in memory whole.
        httpClient.prepareGet(url).execute { response ->
            if (!response.status.isSuccess()) {
                throw IOException("Download failed: HTTP ${response.status.value}")
            }
            // DigestOutputStream hashes the bytes as they are written, so one pass gives both the
            // file and its checksum.
            DigestOutputStream(FileOutputStream(dest), digest).use { out ->
                response.bodyAsChannel().copyTo(out)
            }
        }
        // Each byte becomes two hex digits: 32 bytes give 64 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Writes [apk] into a PackageInstaller session and commits it. */
    private suspend fun install(apk: File) = withContext(Dispatchers.IO) {
        // Registered before the commit, so the result broadcast cannot arrive before a receiver
        // exists.
        registerInstallStatusReceiver()
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            // Limits the session to this app's own package.
            setAppPackageName(context.packageName)
            // The declared size lets the installer check free space before writing.
            setSize(apk.length())
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                session.openWrite(APK_NAME, 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync makes sure the bytes are on disk before the installer reads them at
                    // commit.
                    session.fsync(out)
                }
                // setPackage makes the broadcast explicit, so it reaches this app's non-exported
                // receiver.
                val intent = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
                // The installer fills in the status extras, so the intent must be mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using the session id as the request code gives each session its own
                // PendingIntent.
                val pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                session.commit(pendingIntent.intentSender)
            } catch (e: Exception) {
                // Any failure abandons the session so it does not linger, then rethrows so the
                // update is marked FAILED.
                session.abandon()
                throw e
            }
        }
    }

    private fun registerInstallStatusReceiver() {
        if (receiverRegistered.compareAndSet(false, true)) {
            ContextCompat.registerReceiver(
                context.applicationContext,
                installStatusReceiver,
                IntentFilter(ACTION_INSTALL_STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    private companion object {
        const val UPDATE_DIR = "updates"
        const val APK_NAME = "update.apk"
        const val ACTION_INSTALL_STATUS = "com.velsavan.vision.action.UPDATE_INSTALL_STATUS"
    }
}
