/*
 * Checks, under Robolectric with a stubbed Android key store, that EncryptedCommandStore returns
 * the value already saved for a key instead of calling the factory. A second store built over the
 * same files reads the same values. Once 64 keys are held, a new key fails with
 * IllegalStateException, and retainOnly frees room again.
 */
package com.garlavio.door.rules

import androidx.test.core.app.ApplicationProvider
import com.garlavio.door.EncryptedCommandStore
import com.garlavio.door.EncryptedFiles
import com.garlavio.door.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleCommandStoreTest {
    private fun store() = EncryptedCommandStore(EncryptedFiles(ApplicationProvider.getApplicationContext()))

    @Test
    fun savedCommandIdIsReusedAndNoMoreThan64AreKept() = runBlocking {
        AndroidKeyStoreStub.install()
        val store = store()
        for (i in 0 until 64) assertEquals("%032x".format(i), store.getOrCreate("call-$i") { "%032x".format(i) })
        // A freshly built store reads the encrypted files; its factory throws, so the value must
        // come from what the first store saved.
        assertEquals("%032x".format(7), store().getOrCreate("call-7") { error("created again") })
        // With 64 keys held, a 65th key must throw, not displace an existing entry.
        expectFailure<IllegalStateException> { store.getOrCreate("call-64") { "%032x".format(64) } }
        store.retainOnly(setOf("call-7"))
        assertEquals("%032x".format(64), store.getOrCreate("call-64") { "%032x".format(64) })
        assertEquals("%032x".format(7), store.getOrCreate("call-7") { error("created again") })
    }
}
