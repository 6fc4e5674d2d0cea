// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a small JCA provider named
// "AndroidKeyStore" with an in-memory KeyStore "AndroidKeyStore" and a KeyGenerator "AES" that takes
// android.security.keystore.KeyGenParameterSpec and keeps the key under the spec's alias, so
// EncryptedFiles runs unchanged. Keys are plain SecretKeySpec, so the default Cipher takes them.
package com.garlavio.door.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub private constructor() :
    Provider(NAME, "1.0", "Builders Door stand-in for the device's AndroidKeyStore") {
    private class Entry(val key: SecretKey, val created: Date = Date())

    private val held = ConcurrentHashMap<String, Entry>()

    /** Aliases of the keys held now (read-only view for tests). */
    val aliases: Set<String> get() = held.keys.toSet()

    init {
        // Services hand out instances directly, so no class is looked up by name in a classloader.
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore loads only with load(null)")
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore can't be stored")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("Only secret keys are kept by this stand-in")
            held[alias] = Entry(SecretKeySpec(key.encoded, key.algorithm))
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw KeyStoreException("Encoded key held are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Certificate held are not supported")
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

        // Read by reflection so this works whichever classloader (Robolectric sandbox) holds the
        // android.security.keystore classes.
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec")
                throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec")
            // Only the alias and key size are read from the spec. Purposes, block modes and
            // paddings are ignored, whereas the device keystore refuses cipher use outside what
            // the spec authorizes.
            val name = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String?
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (name.isNullOrEmpty()) throw InvalidAlgorithmParameterException("Missing keystore alias")
            if (size > 0 && size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Bad AES size $size")
            alias = name
            bits = if (size > 0) size else 256
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("Not initialized with a KeyGenParameterSpec")
            // The key's bytes stay readable through getEncoded, while keys made in the device
            // keystore keep their material inside it and return null there.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            held[name] = Entry(key)
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Replaces any earlier "AndroidKeyStore" provider with a fresh one whose store is empty. */
        @JvmStatic
        fun install(): AndroidKeyStoreStub {
            Security.removeProvider(NAME)
            // Added last, so plain KeyGenerator.getInstance("AES") still gets the usual provider.
            return AndroidKeyStoreStub().also { Security.addProvider(it) }
        }
    }
}
