package com.velsavan.vision.client.pairing

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Private and top-level, so only code in this file logs through it.
 */
private val logger = KotlinLogging.logger {}

/**
 * Manages the pairing flow between the screen and portal.
 *
 * Features:
 * - Polling for completion at a fixed interval
 * - Automatic code refresh before expiration
 * - Error recovery (network failures, invalid codes)
 * - Lifecycle-aware (cancels polling when scope is cancelled)
 */
public class PairingManager(
  private val apiClient: IPairingApiClient,
  private val fingerprintStorage: IFingerprintStorage,
  private val credentialDecryptor: ICredentialDecryptor,
  private val onCredentialsReceived: suspend (StoredCredentials) -> Unit,
) {
  private val _state = MutableStateFlow<PairingState>(PairingState.Idle)
  public val state: StateFlow<PairingState> = _state.asStateFlow()

  private val json = Json { ignoreUnknownKeys = true }

  private var pollingJob: Job? = null
  private var currentCode: String? = null
  private var codeExpiredNeedsRefresh = false

  /** Polling interval for checking pairing status */
  private val pollingInterval: Duration = 3.seconds

  /** Buffer before expiry to request a new code */
  private val codeRefreshBuffer: Duration = 60.seconds

  /**
   * Start the pairing flow.
   *
   * Requests the initial code (retrying on network errors) and then polls
   * for completion while a code is present.
   */
  public fun startPairing(scope: CoroutineScope) {
    // Don't restart if already pairing, displaying a code, or completing
    if (_state.value !is PairingState.Idle) {
      logger.debug { "startPairing called but already in state: ${_state.value}" }
      return
    }
    // A flag left over from an earlier flow would otherwise force an immediate extra refresh on
    // the first loop tick.
    codeExpiredNeedsRefresh = false

    logger.info { "Starting pairing flow" }

    pollingJob =
      scope.launch {
        // Request initial code with retry -- don't fail permanently on network errors
        var initialRequestDone = false
        // Network failures on the first request retry every pollingInterval for as long as the
        // scope is active. Any other failure goes to handleError and ends the coroutine.
        while (isActive && !initialRequestDone) {
          try {
            requestNewCode()
            initialRequestDone = true
          } catch (e: PairingApiException.NetworkError) {
            logger.warn(e) { "Network error during initial code request - will retry" }
            _state.value = PairingState.Error("Network error. Retrying...")
            delay(pollingInterval)
          } catch (e: Exception) {
            logger.error(e) { "Error during initial code request" }
            handleError(e)
            return@launch // Non-network error (e.g. rate limit) - stop
          }
        }

        // Start polling loop
        // NetworkErrors in pollForCompletion are handled by handleError() which
        // only sets UI state and lets the loop continue.
        while (isActive && currentCode != null) {
          try {
            // Check if code expired - need to request new one
            if (codeExpiredNeedsRefresh) {
              logger.info { "Code expired flag set - requesting new code" }
              codeExpiredNeedsRefresh = false
              // If this throws CodeNotFound again, handleError sets the flag again, so the refresh
              // is retried on every tick.
              requestNewCode()
            } else {
              // Check if code is about to expire
              val currentState = _state.value
              if (currentState is PairingState.DisplayingCode) {
                // A DisplayingCode state is required before the expiry check runs. After a network
                // error the state is Error and the refresh flag is set, so the next tick runs
                // requestNewCode, which sets DisplayingCode again once the network is back.
                val timeUntilExpiry = currentState.expiresAt.minus(Clock.System.now())
                // The code is refreshed once 60 seconds or less remain. For example, a code that
                // expires at 12:05:00 is replaced on the first tick at or after 12:04:00, so the
                // screen never shows a code that is about to go stale.
                if (timeUntilExpiry <= codeRefreshBuffer) {
                  logger.info { "Code expiring soon - requesting new code" }
                  requestNewCode()
                } else {
                  pollForCompletion(currentState.code)
                }
              }
            }
          } catch (e: Exception) {
            handleError(e)
          }

          delay(pollingInterval)
        }
      }
  }

  /**
   * Cancel the current pairing flow.
   */
  public fun cancelPairing() {
    pollingJob?.cancel()
    pollingJob = null
    // Clearing the code stops any loop iteration already past cancellation from polling again.
    // Resetting the flag stops the next startPairing from inheriting a refresh request.
    currentCode = null
    codeExpiredNeedsRefresh = false
    _state.value = PairingState.Idle
  }

  /**
   * Request a new pairing code from the portal.
   */
  private suspend fun requestNewCode() {
    logger.info { "Requesting new pairing code..." }
    _state.value = PairingState.RequestingCode

    val fingerprint = fingerprintStorage.getOrCreateFingerprint()
    logger.debug { "Using device fingerprint: $fingerprint" }
    val response = apiClient.requestCode(fingerprint)
    // currentCode is assigned before the expiry is parsed. If Instant.parse throws, the code stays
    // set while the state remains RequestingCode, and the loop then idles because the state is not
    // DisplayingCode.
    currentCode = response.code
    logger.info { "Received pairing code: ${response.code}" }

    val expiresAt = Instant.parse(response.expiresAt)
    logger.debug { "Code expires at: $expiresAt" }
    _state.value =
      PairingState.DisplayingCode(
        code = response.code,
        expiresAt = expiresAt,
      )
  }

  private suspend fun pollForCompletion(code: String) {
    val fingerprint = fingerprintStorage.getOrCreateFingerprint()
    logger.debug { "Polling for completion: code=$code" }
    val response = apiClient.checkStatus(code, fingerprint)
    logger.debug { "Poll response: registered=${response.registered}, screenName=${response.screenName}" }

    if (response.registered) {
      logger.info { "Pairing detected as complete - processing credentials" }
      handlePairingComplete(response, code)
    }
    // If not registered=true, continue polling (state remains DisplayingCode)
  }

  private suspend fun handlePairingComplete(
    response: PairingStatusResponse,
    code: String,
  ) {
    try {
      // Extract credential fields (null-safe for API contract)
      val encryptedCredentials = response.encryptedCredentials
        ?: throw DecryptionException("Missing encrypted credentials in response")
      val iv = response.iv
        ?: throw DecryptionException("Missing IV in response")
      val screenName = response.screenName
        ?: throw DecryptionException("Missing screen name in response")

      // Decrypt credentials
      val fingerprint = fingerprintStorage.getOrCreateFingerprint()
      val decryptedJson =
        credentialDecryptor.decrypt(
          encryptedData = encryptedCredentials,
          iv = iv,
          deviceFingerprint = fingerprint,
          pairingCode = code,
        )

      // Parse the decrypted credentials
      val credentials = json.decodeFromString<ScreenCredentials>(decryptedJson)

      val storedCredentials =
        StoredCredentials(
          screenPublicId = credentials.screenPublicId,
          screenName = credentials.screenName,
          visionTenantSlug = credentials.visionTenantSlug,
          mqttUsername = credentials.mqttUsername,
          mqttPassword = credentials.mqttPassword,
          portalUid = credentials.portalUid,
          signingSecret = credentials.signingSecret,
          groups = credentials.groups,
          deviceFingerprint = fingerprint,
          pairedAt = Clock.System.now().toEpochMilliseconds(),
        )

      _state.value =
        PairingState.PairingComplete(
          screenName = screenName,
          credentials = credentials,
        )

      // Clear the code so polling stops, but keep state so external
      // observers can detect PairingComplete and act on it
      currentCode = null
      onCredentialsReceived(storedCredentials)

      // Now safe to stop polling
      pollingJob?.cancel()
      pollingJob = null
    } catch (e: Exception) {
      handleError(e)
    }
  }

  private fun handleError(error: Exception) {
    // CancellationException is normal when we cancel polling after successful completion
    if (error is CancellationException) {
      logger.debug { "Polling cancelled (normal on pairing completion)" }
      return
    }

    logger.error(error) { "Pairing error: ${error::class.simpleName} - ${error.message}" }

    val shouldStopPolling: Boolean = when (error) {
      is PairingApiException.RateLimitExceeded -> {
        // Rate limit hit - stop polling
        logger.warn { "Rate limit hit - will retry later" }
        _state.value =
          PairingState.Error(
            message = "Too many requests. Please wait a moment and try again.",
          )
        true
      }
      is PairingApiException.CodeNotFound -> {
        // Code expired or not found - need to request a new one
        logger.info { "Code expired or not found - will request new code on next poll" }
        // The next loop tick reads this flag and requests a fresh code instead of polling.
        // currentCode is left non-null, so the loop keeps running.
        codeExpiredNeedsRefresh = true
        // Don't show error, just let the loop request a new code
        return // Early return - don't stop polling
      }
      is PairingApiException.InvalidRequest -> {
        // Invalid request - this shouldn't happen in normal flow
        logger.error { "Invalid request - this shouldn't happen" }
        _state.value =
          PairingState.Error(
            message = "Invalid request. Please restart the pairing process.",
          )
        true // Stop - this indicates a bug
      }
      is PairingApiException.NetworkError -> {
        // Network error - continue polling, will retry
        logger.warn { "Network error - will retry: ${error.message}" }
        _state.value =
          PairingState.Error(
            message = "Network error. Please check your connection and try again.",
          )
        // A network error does not stop polling. currentCode is kept and the next tick requests
        // a fresh code (again on each tick while the network is down), which shows a code again.
        codeExpiredNeedsRefresh = true
        false
      }
      is DecryptionException -> {
        // Decryption failed - corrupted credentials or wrong key
        logger.error { "Decryption failed - credential issue" }
        _state.value =
          PairingState.Error(
            message = "Failed to decrypt credentials. Please try pairing again.",
          )
        true
      }
      else -> {
        // Unknown error - log, show generic message and stop polling
        logger.error { "Unknown error type: ${error::class.simpleName}" }
        _state.value =
          PairingState.Error(
            message = "An error occurred: ${error.message ?: "Unknown error"}",
          )
        true
      }
    }

    if (shouldStopPolling) {
      logger.info { "Stopping polling due to non-recoverable error" }
      // If handleError runs inside the polling coroutine, this cancels that coroutine itself. The
      // loop then exits at its next delay or isActive check. The Error state is kept and is not
      // reset to Idle, so startPairing rejects a restart until cancelPairing is called.
      pollingJob?.cancel()
      pollingJob = null
      currentCode = null
    } else {
      logger.info { "Continuing to poll despite network error" }
    }
  }
}
