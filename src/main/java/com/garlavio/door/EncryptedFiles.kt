/*
 * Stores small strings as AES-GCM encrypted files in the no-backup directory, all under one
 * Android Keystore key. write encrypts with a fresh IV, commits through AtomicFile and then reads
 * the result back. read never creates the key, so a missing key surfaces as
 * LocalIdentityUnavailable. Every method synchronizes on the instance, so a write and its
 * confirming read never interleave with other calls.
 */
package com.garlavio.door

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class EncryptedFiles(context: Context) {
  private val directory = context.noBackupFilesDir
  private val alias = "builders-door-${context.packageName}-v1"

  @Synchronized
  private fun key(create: Boolean): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    if (!create)
        throw LocalIdentityUnavailable(
          "The saved sign-in key is unavailable. Restore access with your passkey."
        )
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .setKeySize(256)
        .build()
    )
    return generator.generateKey()
  }

  @Synchronized
  fun read(name: String): String? {
    val file = AtomicFile(File(directory, name))
    // Also checks for the .bak sibling, since AtomicFile can still read a backup left by an
    // interrupted write.
    if (!file.baseFile.exists() && !File("$directory/$name.bak").exists()) return null
    val bytes = file.openRead().use { it.readBytes() }
    // Allows 29 to 32,768 bytes: the 12-byte IV plus the 16-byte tag make 28, so at least one
    // ciphertext byte must follow.
    require(bytes.size in 28 + 1..32_768)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
    // The file name is authenticated data, so content copied under another name fails to decrypt.
    cipher.updateAAD(name.toByteArray())
    return cipher.doFinal(bytes.copyOfRange(12, bytes.size)).decodeToString()
  }

  @Synchronized
  fun write(name: String, value: String) {
    require(value.toByteArray().size <= 32_000)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(true))
    cipher.updateAAD(name.toByteArray())
    // The file layout is the cipher-chosen IV followed by the ciphertext and tag, matching the
    // split in read.
    val output = cipher.iv + cipher.doFinal(value.toByteArray())
    val file = AtomicFile(File(directory, name))
    val stream = file.startWrite()
    try {
      stream.write(output)
      stream.fd.sync()
      file.finishWrite(stream)
    } catch (failure: Exception) {
      file.failWrite(stream)
      throw failure
    }
    // Reading back checks that the committed bytes decrypt under the stored key.
    if (read(name) != value)
      throw IOException("Encrypted storage commit could not be confirmed.")
  }

  @Synchronized
  fun delete(name: String) {
    val file = AtomicFile(File(directory, name))
    file.delete()
    if (file.baseFile.exists() || File("$directory/$name.bak").exists() ||
        File("$directory/$name.new").exists()
    )
      throw IOException("Saved sign-in removal could not be confirmed.")
  }
}
