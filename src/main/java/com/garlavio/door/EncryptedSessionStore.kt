package com.garlavio.door

import com.garlavio.door.core.DoorIdentity
import com.garlavio.door.core.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class EncryptedSessionStore(private val files: EncryptedFiles) : SessionStore {
  /**
   * Keystore and file access block, so load, save and clear run on the IO dispatcher. The stored
   * identity is read at no particular time: SessionManager.restore judges its expiry.
   */
  override suspend fun load(): DoorIdentity? = withContext(Dispatchers.IO) {
    files.read("identity")?.let { DoorIdentity.fromJson(JSONObject(it), Double.NEGATIVE_INFINITY) }
  }

  override suspend fun save(identity: DoorIdentity) = withContext(Dispatchers.IO) {
    // The fixed name "identity" is also the associated data the ciphertext is bound to.
    files.write("identity", identity.toJson().toString())
  }

  override suspend fun clear() = withContext(Dispatchers.IO) { files.delete("identity") }
}
