// Setup shared by the stand-ins (no product stands in here): the TLS certificates the gateway
// stand-in serves for gateway.example and notomo.example, the trust store that makes the app trust
// them, and StandIns.up(), which a run calls before the app builds its OkHttpClient.
//
// Expected JVM settings (surefire argLine), since name resolution can't be changed after start:
//   -Djdk.net.hosts.file=${project.basedir}/stubs/hosts     (gateway.example, notomo.example -> 127.0.0.1)
//   -Djavax.net.ssl.trustStore=${project.build.directory}/stubs/truststore.jks  (written by up())
//   -Djavax.net.ssl.trustStoreType=JKS -Djavax.net.ssl.trustStorePassword=changeit
// Optional: -Dbuilders.stubs.dir (default target/stubs), -Dbuilders.stubs.gatewayPort (default 443).
package com.garlavio.door.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.tls.HeldCertificate
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** The stand-ins' certificate authority and server certificate, kept in files so they stay the same
 *  across classloaders (Robolectric sandboxes) and JVMs of one build. */
object StubTls {
    const val PASSWORD = "changeit"
    val dir: File = File(System.getProperty("builders.stubs.dir") ?: "target/stubs").absoluteFile
    val trustStore = File(dir, "truststore.jks")
    val root: HeldCertificate
    val server: HeldCertificate

    init {
        dir.mkdirs()
        val rootFile = File(dir, "stand-in-ca.pem")
        val serverFile = File(dir, "stand-in-server.pem")
        val soon = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
        val kept = runCatching { HeldCertificate.decode(rootFile.readText()) to HeldCertificate.decode(serverFile.readText()) }
            .getOrNull()?.takeIf { (r, s) -> r.certificate.notAfter.time > soon && s.certificate.notAfter.time > soon }
        if (kept != null) {
            root = kept.first; server = kept.second
        } else {
            val from = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            val until = from + TimeUnit.DAYS.toMillis(3650)
            root = HeldCertificate.Builder().certificateAuthority(0).commonName("Builders Door stand-in CA")
                .validityInterval(from, until).build()
            server = HeldCertificate.Builder().signedBy(root).commonName("gateway.example")
                .addSubjectAlternativeName("gateway.example").addSubjectAlternativeName("notomo.example")
                .addSubjectAlternativeName("localhost").validityInterval(from, until).build()
            write(rootFile, root.certificatePem() + root.privateKeyPkcs8Pem())
            write(serverFile, server.certificatePem() + server.privateKeyPkcs8Pem())
        }
        val store = KeyStore.getInstance("JKS").apply {
            load(null, null)
            setCertificateEntry("builders-door-stand-in-ca", root.certificate)
        }
        val bytes = java.io.ByteArrayOutputStream().also { store.store(it, PASSWORD.toCharArray()) }.toByteArray()
        if (!trustStore.exists() || !trustStore.readBytes().contentEquals(bytes)) write(trustStore, bytes)
    }

    private fun write(file: File, text: String) = write(file, text.toByteArray())

    // Written beside and renamed, so another reader never sees half a file.
    private fun write(file: File, bytes: ByteArray) {
        val temp = File.createTempFile(file.name, ".tmp", dir)
        temp.writeBytes(bytes)
        if (!temp.renameTo(file)) { file.delete(); check(temp.renameTo(file)) { "Can't write $file" } }
    }
}

object StandIns {
    /** Hosts file the build must name in -Djdk.net.hosts.file (relative to the project). */
    const val HOSTS_FILE = "stubs/hosts"

    /**
     * Starts the gateway stand-in (once per JVM) with its presence observer, resets its state,
     * installs a fresh AndroidKeyStore stand-in and points javax.net.ssl.trustStore at the
     * stand-ins' CA. Call before the app builds its OkHttpClient (e.g. as the outer rule).
     */
    @JvmStatic
    fun up(): GatewayStub {
        System.setProperty("javax.net.ssl.trustStore", StubTls.trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        System.setProperty("javax.net.ssl.trustStorePassword", StubTls.PASSWORD)
        AndroidKeyStoreStub.install()
        val address = runCatching { InetAddress.getByName("gateway.example") }.getOrNull()
        check(address?.isLoopbackAddress == true) {
            "gateway.example must resolve to 127.0.0.1: run with -Djdk.net.hosts.file=<project>/$HOSTS_FILE"
        }
        return GatewayStub.start().also { it.reset() }
    }

    /** A JUnit rule that calls [up] before the rules inside it (e.g. the Compose activity rule). */
    @JvmStatic
    fun rule(): TestRule = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() { up(); base.evaluate() }
        }
    }
}
