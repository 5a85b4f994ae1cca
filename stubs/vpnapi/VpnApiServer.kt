// Stand-in for the VPN API (api.example, sydetia.com and vpnhost.example, path /repository/vpnrequestmobile.php):
// an HTTPS server on 127.0.0.1:443 with the self-signed certificate of stubs/vpnapi.p12. It cannot decrypt the
// message (its '+' are stripped), so it tells the setup request from the check by the Host header and builds its
// replies from stubs/vpnapi/servers.properties.
package vpnapi

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object VpnApiServer {
    private var server: HttpsServer? = null

    /** What the next check answers in place of the ad settings (INVALID, UPDATE, SWAP|ip|port or LIMIT), once. */
    @Volatile
    var nextCheckAnswer: String? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/vpnapi.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/repository/vpnrequestmobile.php") { exchange ->
                val body = reply(exchange.requestHeaders.getFirst("Host").orEmpty()).toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun reply(host: String): String {
        val data = Properties()
        File("stubs/vpnapi/servers.properties").reader().use { data.load(it) }
        val ads = data.getProperty("ads")
        if (host.startsWith("vpnhost.example")) {
            return nextCheckAnswer?.also { nextCheckAnswer = null } ?: ads
        }
        return listOf("extra", "extraendpoint", "extrainfo", "extralist", "free", "gate", "dns")
            .map { data.getProperty(it) }
            .plus(listOf("", data.getProperty("config"), "", "", ads))
            .joinToString(",")
    }
}
