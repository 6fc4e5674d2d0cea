/*
 * Keeps a JSON object mapping call IDs to command IDs in one encrypted file, so a repeated call ID
 * gets back its stored command ID. Each method reads, edits and rewrites the whole file while
 * holding one mutex on the IO dispatcher, so concurrent callers cannot interleave
 * read-modify-write steps.
 */
package com.garlavio.door

import com.garlavio.door.calls.DoorCommandStore
import com.garlavio.door.core.OPAQUE_ID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class EncryptedCommandStore(private val files: EncryptedFiles) : DoorCommandStore {
    private val lock = Mutex()

    // Command IDs are 32 lowercase hex characters; at most 64 unreconciled commands are kept.
    override suspend fun getOrCreate(callID: String, createID: () -> String): String = lock.withLock {
        withContext(Dispatchers.IO) {
            // A missing file starts as an empty mapping.
            val values = files.read(FILE)?.let(::JSONObject) ?: JSONObject()
            if (values.has(callID)) {
                val existing = values.getString(callID)
                require(existing.matches(OPAQUE_ID))
                return@withContext existing
            }
            // The 65th distinct call ID fails here before createID runs, while known call IDs are
            // still answered above.
            check(values.length() < 64) { "Saved commands need reconciliation before another command can be sent." }
            val value = createID()
            require(value.matches(OPAQUE_ID))
            values.put(callID, value)
            // The ID is written before it is returned.
            files.write(FILE, values.toString())
            value
        }
    }

    override suspend fun retainOnly(activeCallIDs: Set<String>): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            // An empty active set deletes the file rather than writing an empty object.
            if (activeCallIDs.isEmpty()) { files.delete(FILE); return@withContext }
            val values = files.read(FILE)?.let(::JSONObject) ?: return@withContext
            // Keys are copied to a list first so removals do not disturb the live key iterator.
            values.keys().asSequence().toList().filterNot(activeCallIDs::contains).forEach(values::remove)
            files.write(FILE, values.toString())
        }
    }

    override suspend fun remove(callID: String): Unit = lock.withLock {
        withContext(Dispatchers.IO) {
            // A missing file is left absent, while an unknown call ID still rewrites the file
            // unchanged.
            files.read(FILE)?.let(::JSONObject)?.let { values ->
                values.remove(callID); files.write(FILE, values.toString())
            }
        }
    }

    private companion object { const val FILE = "commands" }
}
