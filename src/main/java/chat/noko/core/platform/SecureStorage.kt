package chat.noko.core.platform

import com.github.javakeyring.Keyring

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Desktop SecureStorage: an authenticated-encryption key-value store backed by
// com.github.javakeyring.
// -- Storage layout (v2) --
// <AppPaths.files>/secure.properties (mode 0600 via POSIX):
// "__kv_format=2"
// "seal_key_<label>=<hex>" (seal keys; 256-bit AES, only when the keyring
// is unavailable or a keyring write failed)
// "<k>=<base64(iv ‖ AES-GCM(v))>" (KV entries)
// v1 had KV entries as plaintext — they're encrypted on first access, via
// ensureKvMigrated(). If the OS keyring is unavailable, fallback keys live
// in secure.properties, which weakens encryption-at-rest. When the keyring
// is present, seal keys are stored there.
object SecureStorage {
    private const val KEYRING_SERVICE = "chat.noko.seal"
    private const val KV_LABEL = "kv"            // keyring label for the KV wrapping key
    private const val KV_FORMAT_PROP = "__kv_format"
    private const val KV_FORMAT_SEALED = "2"
    private const val LEGACY_KEY_PREFIX = "seal_key_"
    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    private val random = SecureRandom()
    private val keyCache = ConcurrentHashMap<String, SecretKey>()

    private val file: File by lazy {
        val f = File(AppPaths.files.toString(), "secure.properties")
        // Permissions are only set when the file is created here; an existing file keeps its
        // current mode.
        if (!f.exists()) {
            f.createNewFile()
            val isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
            if (isPosix) {
                runCatching {
                    val perms = PosixFilePermissions.fromString("rw-------")
                    Files.setPosixFilePermissions(f.toPath(), perms)
                }.onFailure { System.err.println("noko: failed to set 0600 on secure.properties: ${it.message}") }
            }
        }
        f
    }

    private val props: Properties by lazy {
        // Loaded once and kept in memory; persist() rewrites the whole file from this copy.
        Properties().apply { file.inputStream().use { load(it) } }
    }

    private fun persist() {
        file.outputStream().use { props.store(it, "noko secure storage") }
    }

    private val keyring: Keyring? by lazy {
        runCatching { Keyring.create() }
            .onFailure { System.err.println("noko: OS keyring unavailable (${it.message}); seal key falls back to the 0600 properties file — encryption-at-rest is weaker on this host") }
            .getOrNull()
    }

    suspend fun putString(key: String, value: String) {
        ensureKvMigrated()
        props.setProperty(key, encryptKv(value))
        persist()
    }

    suspend fun getString(key: String): String? {
        ensureKvMigrated()
        val stored = props.getProperty(key) ?: return null
        // A value that fails Base64 decoding or the GCM tag check reads as null rather than
        // throwing.
        return runCatching { decryptKv(stored) }.getOrNull()
    }

    /** Remove a KV entry. */
    suspend fun remove(key: String) {
        // No migration runs here; removing a key does not depend on the stored format.
        props.remove(key)
        persist()
    }

    /**
     * Seal [plaintext] under a key tied to [label]. Returns `iv ‖ ciphertext ‖ tag`.
     */
    fun seal(label: String, plaintext: ByteArray): ByteArray {
        // A fresh random IV per call keeps IVs from repeating under the same label key, which GCM
        // depends on.
        val iv = ByteArray(GCM_IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sealKey(label), GCMParameterSpec(GCM_TAG_BITS, iv))
        val ct = cipher.doFinal(plaintext)
        // Layout is a 12-byte IV followed by ciphertext with the 16-byte tag appended, so a 5-byte
        // plaintext seals to 33 bytes.
        return iv + ct
    }

    fun unseal(label: String, sealed: ByteArray): ByteArray {
        // Anything of GCM_IV_BYTES or fewer cannot hold an IV plus ciphertext; at exactly 12 bytes
        // the cipher would get an empty input.
        require(sealed.size > GCM_IV_BYTES) { "sealed bytes truncated" }
        val iv = sealed.copyOfRange(0, GCM_IV_BYTES)
        val ct = sealed.copyOfRange(GCM_IV_BYTES, sealed.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, sealKey(label), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ct)
    }

    private fun encryptKv(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return Base64.getEncoder().encodeToString(seal(KV_LABEL, bytes))
    }

    private fun decryptKv(stored: String): String {
        val bytes = Base64.getDecoder().decode(stored)
        val plain = unseal(KV_LABEL, bytes)
        return String(plain, Charsets.UTF_8)
    }

    @Synchronized
    private fun ensureKvMigrated() {
        // The format marker makes migration run once; without it, already-sealed values would be
        // encrypted a second time on every call.
        if (props.getProperty(KV_FORMAT_PROP) == KV_FORMAT_SEALED) return
        val keys = props.stringPropertyNames().filter {
            // Seal-key entries and the marker itself must stay readable as plain hex, so they are
            // excluded from re-encryption.
            it != KV_FORMAT_PROP && !it.startsWith(LEGACY_KEY_PREFIX)
        }
        for (k in keys) {
            val v = props.getProperty(k) ?: continue
            props.setProperty(k, encryptKv(v))
        }
        // The marker is set only after every value is rewritten, and a single persist() writes
        // both together.
        props.setProperty(KV_FORMAT_PROP, KV_FORMAT_SEALED)
        persist()
    }

    // ── raw 256-bit AES key, generated on demand ──

    private fun sealKey(label: String): SecretKey {
        // The cache is filled on every path, so the keyring or file is consulted at most once per
        // label per process.
        keyCache[label]?.let { return it }
        keyring?.let { kr ->
            val fromKeyring = runCatching { kr.getPassword(KEYRING_SERVICE, label) }.getOrNull()
            if (fromKeyring != null) {
                val key = SecretKeySpec(hexToBytes(fromKeyring), "AES")
                keyCache[label] = key
                return key
            }
            // Lazy migration — if keyring is available and the label lives in properties,
            // move it to the keyring and scrub the properties entry.
            val propsKey = "$LEGACY_KEY_PREFIX$label"
            val legacy = props.getProperty(propsKey)
            if (legacy != null) {
                // The properties entry is scrubbed only after the keyring write succeeds; on
                // failure the key stays in the file and is still used.
                runCatching { kr.setPassword(KEYRING_SERVICE, label, legacy) }
                    .onSuccess { props.remove(propsKey); persist() }
                val key = SecretKeySpec(hexToBytes(legacy), "AES")
                keyCache[label] = key
                return key
            }
            val gen = generateAesKey()
            runCatching { kr.setPassword(KEYRING_SERVICE, label, toHex(gen.encoded)) }
                .onFailure {
                    // The keyring is present but the write failed: warn and
                    // keep the key in the properties file instead.
                    System.err.println("noko: OS keyring write failed for '$label' (${it.message}); " +
                        "seal key falls back to the 0600 properties file — encryption-at-rest is weaker on this host")
                    // Writing the key to the file before returning ensures data sealed under it
                    // can be opened after a restart.
                    props.setProperty("$LEGACY_KEY_PREFIX$label", toHex(gen.encoded))
                    persist()
                }
            keyCache[label] = gen
            return gen
        }
        // Fallback: DEV-grade store in properties.
        return fileFallbackKey(label)
    }

    private fun fileFallbackKey(label: String): SecretKey {
        val k = "$LEGACY_KEY_PREFIX$label"
        props.getProperty(k)?.let {
            val key = SecretKeySpec(hexToBytes(it), "AES")
            keyCache[label] = key
            return key
        }
        val gen = generateAesKey()
        props.setProperty(k, toHex(gen.encoded))
        persist()
        keyCache[label] = gen
        return gen
    }

    private fun generateAesKey(): SecretKey {
        val kg = KeyGenerator.getInstance("AES")
        // 256 bits gives a 32-byte key, stored as 64 hex characters.
        kg.init(256, random)
        return kg.generateKey()
    }

    /**
     * Lowercase two-digit hex per byte, e.g. byte 0x0a becomes "0a"; hexToBytes assumes an
     * even-length string.
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    private fun hexToBytes(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
