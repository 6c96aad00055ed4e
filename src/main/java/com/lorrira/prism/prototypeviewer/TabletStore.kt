/*
 * Keeps the tablet's persistent state as JSON files in one app-private directory, plus two
 * directories of media files named by hash. Each read/save pair goes through the private read and
 * write helpers, so a missing file reads as an empty object or array and a save either completes
 * or leaves the old content. Only credentials are encrypted, using an AES key from the Android
 * keystore that is created on first use. clearTvBinding deletes every JSON file and all media,
 * which returns the store to the empty state of a fresh install.
 */
package com.lorrira.prism.prototypeviewer

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class TabletStore(context: Context) {
    /**
     * mkdirs runs at construction, so the AtomicFile and media paths below always have an existing
     * parent. When the directory already exists, mkdirs returns false and does not throw.
     */
    private val directory = File(context.filesDir, "prism-tablet").apply { mkdirs() }
    private val credentialsFile = file("device")
    private val tvPairingFile = file("tv-pairing")
    private val manifestFile = file("manifest")
    private val queueFile = file("proofs")
    private val regieFile = file("regie")
    private val priorityFile = file("priority")
    private val priorityQueueFile = file("priority-proofs")
    private val mediaDir = File(directory, "media").apply { mkdirs() }
    private val transitionDir = File(directory, "regie-media").apply { mkdirs() }

    /**
     * AtomicFile writes through a temporary file and keeps a backup of the old one, so a write
     * that is cut short leaves the old content readable.
     */
    private fun file(name: String) = AtomicFile(File(directory, "$name.json"))

    /**
     * Stored text is parsed as soon as it is read. A missing file gives {} or [], but malformed
     * content makes the JSONObject or JSONArray constructor throw to the caller.
     */
    fun readManifest() = JSONObject(read(manifestFile, "{}"))
    fun saveManifest(value: JSONObject) = write(manifestFile, value.toString())
    fun readQueue() = JSONArray(read(queueFile, "[]"))
    fun saveQueue(value: JSONArray) = write(queueFile, value.toString())
    fun readRegie() = JSONObject(read(regieFile, "{}"))
    fun saveRegie(value: JSONObject) = write(regieFile, value.toString())
    fun readPriority() = JSONObject(read(priorityFile, "{}"))
    fun savePriority(value: JSONObject) = write(priorityFile, value.toString())
    fun readPriorityQueue() = JSONArray(read(priorityQueueFile, "[]"))
    fun savePriorityQueue(value: JSONArray) = write(priorityQueueFile, value.toString())
    fun readTvPairing() = JSONObject(read(tvPairingFile, "{}"))
    fun saveTvPairing(value: JSONObject) = write(tvPairingFile, value.toString())

    fun clearTvPairing() = tvPairingFile.delete()

    /**
     * The credentials envelope is deleted with the other JSON state. The empty keep sets then make
     * prune and pruneTransitions delete every file in both media directories. The keystore key
     * stays, so a later saveCredentials reuses it.
     */
    fun clearTvBinding() {
        listOf(credentialsFile, manifestFile, queueFile, regieFile, priorityFile, priorityQueueFile, tvPairingFile)
            .forEach { it.delete() }
        prune(emptySet())
        pruneTransitions(emptySet())
    }

    // Credentials are stored as an AES-GCM envelope ("iv" + "encrypted") keyed by the Android keystore.
    fun credentials(): JSONObject? {
        val envelope = JSONObject(read(credentialsFile, "{}"))
        if (!envelope.has("encrypted")) return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, decode(envelope.getString("iv"))),
        )
        val plain = cipher.doFinal(decode(envelope.getString("encrypted")))
        return JSONObject(plain.toString(Charsets.UTF_8))
    }

    /**
     * No IV is passed in: each ENCRYPT_MODE init gets a fresh one, which is read back from
     * cipher.iv and stored next to the ciphertext so credentials() can decrypt. Both are Base64
     * without line breaks.
     */
    fun saveCredentials(value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("encrypted", Base64.encodeToString(cipher.doFinal(value.toString().toByteArray()), Base64.NO_WRAP))
        write(credentialsFile, envelope.toString())
    }

    /**
     * Only builds the path, and no file is created here.
     */
    fun media(hash: String) = File(mediaDir, hash)
    fun transitionMedia(hash: String) = File(transitionDir, hash)

    fun pruneTransitions(keep: Set<String>) {
        transitionDir.listFiles()?.filterNot { it.name in keep }?.forEach { it.delete() }
    }

    /**
     * Counts only names that match TabletManifest.hashPattern. A null result from listFiles, such
     * as for an unreadable directory, gives 0.
     */
    fun mediaCount(): Int =
        mediaDir.listFiles()?.count { TabletManifest.hashPattern.matches(it.name) } ?: 0

    /**
     * Deletes every entry not in keep, including names that do not match the hash pattern.
     */
    fun prune(keep: Set<String>) {
        mediaDir.listFiles()?.filterNot { it.name in keep }?.forEach { it.delete() }
    }

    /**
     * Looks the alias up first, so one key serves both encryption and decryption. Only when the
     * alias is absent is a new AES key generated inside the keystore, limited to GCM with no
     * padding to match the cipher used above.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("prism_tablet_token", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "prism_tablet_token",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Only a missing file falls back; any other read error goes to the caller.
     */
    private fun read(file: AtomicFile, fallback: String): String = try {
        file.readFully().toString(Charsets.UTF_8)
    } catch (e: FileNotFoundException) { fallback }

    /**
     * finishWrite commits only after all bytes are written. On any failure, failWrite discards the
     * partial file, keeps the previous content and rethrows the error.
     */
    private fun write(file: AtomicFile, value: String) {
        val stream = file.startWrite()
        try { stream.write(value.toByteArray()); file.finishWrite(stream) }
        catch (error: Exception) { file.failWrite(stream); throw error }
    }

    private fun decode(value: String) = Base64.decode(value, Base64.DEFAULT)
}
