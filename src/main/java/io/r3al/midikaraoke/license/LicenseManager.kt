/*
 * Checks offline whether the app is licensed for this device. init opens the preferences, derives
 * a short device code from the Android ID, and checks any stored key, publishing the result
 * through licensed. tryActivate checks a newly entered key and, on success, stores it and sets
 * licensed to true. verify reads deviceCode, so init must run before any check.
 */
package io.r3al.midikaraoke.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Offline license check: a license key is a Base64 ECDSA (SHA256withECDSA)
 * signature over this device's code, verified against the embedded public key.
 */
object LicenseManager {

    private const val PREFS = "karaoke_license"
    private const val KEY_LICENSE = "license"

    // X.509-encoded EC public key used to verify license signatures.
    private const val PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4CEPKKg9LwxBrUw1rRV9HzubreS7CSTTM1/lQuFCV150NXu8Gy/yZ2E2Bzi4m7WVBqkTblt3eKmH4lNhmg/Qaw=="

    @Volatile
    private var prefs: SharedPreferences? = null

    private val _licensed = MutableStateFlow(false)
    val licensed: StateFlow<Boolean> = _licensed.asStateFlow()

    @Volatile
    var deviceCode: String = "????-????"
        private set

    fun init(context: Context) {
        // Only the first call does any work; later calls keep the first context's preferences and
        // result.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // The device code must be set before verify runs, because verify checks the signature
        // against it.
        deviceCode = computeDeviceCode(context)
        _licensed.value = verify(p.getString(KEY_LICENSE, null))
    }

    fun tryActivate(key: String): Boolean {
        // All whitespace is stripped, so a key pasted with spaces or line breaks still decodes.
        val normalized = key.replace("\\s".toRegex(), "")
        return if (verify(normalized)) {
            // Before init, prefs is null, so the key is not saved even though licensed becomes
            // true.
            prefs?.edit()?.putString(KEY_LICENSE, normalized)?.apply()
            _licensed.value = true
            true
        } else {
            false
        }
    }

    private fun computeDeviceCode(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"
        val data = "$androidId:io.r3al.midikaraoke"
        val sha = MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8))
        // The first four digest bytes give eight uppercase hex digits; for example, bytes 0A 1B 2C
        // 3D give "0A1B2C3D".
        val hex = sha.take(4).joinToString("") { "%02X".format(it) }
        // Splits the eight digits four and four, giving for example "0A1B-2C3D".
        return "${hex.take(4)}-${hex.drop(4)}"
    }

    private fun verify(licenseB64: String?): Boolean {
        if (licenseB64.isNullOrBlank()) return false
        return try {
            val pubKeyBytes = Base64.decode(PUBLIC_KEY_B64, Base64.NO_WRAP)
            val keyFactory = KeyFactory.getInstance("EC")
            val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(pubKeyBytes))

            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initVerify(publicKey)
            // The deviceCode acts as the canonical descriptor signed by the private key
            signature.update(deviceCode.toByteArray(Charsets.UTF_8))

            val signatureBytes = Base64.decode(licenseB64, Base64.NO_WRAP)
            signature.verify(signatureBytes)
        } catch (e: Exception) {
            // Malformed Base64, a bad key encoding or a corrupt signature all count as unlicensed
            // rather than throwing.
            false
        }
    }
}
