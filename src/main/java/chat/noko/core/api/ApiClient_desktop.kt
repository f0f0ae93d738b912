/*
 * Builds the desktop Ktor CIO client with the caller's shared configuration, and adds a custom
 * HTTPS trust manager only when NokoPinning selects the configured API host. It also turns JVM
 * network exceptions into short user-facing messages.
 */
package chat.noko.core.api

import chat.noko.core.platform.NokoConfig
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.KeyStore
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Desktop (JVM/CIO) engine. When the configured API server host is pinned, a
 * [PinningTrustManager] wraps the platform default trust manager.
 */
fun createPinnedHttpClient(common: HttpClientConfig<*>.() -> Unit): HttpClient {
    // URI throws on a malformed base URL, and a URI may have no host; both cases give null here,
    // so no pinning is applied.
    val host = runCatching { URI(NokoConfig.apiServerBase).host }.getOrNull()
    val pin = host != null && NokoPinning.shouldPin(host)
    return HttpClient(CIO) {
        common()
        if (pin) {
            // The pinning trust manager is given the JVM default trust manager as its delegate.
            engine { https { trustManager = PinningTrustManager(platformTrustManager()) } }
        }
    }
}

private fun platformTrustManager(): X509TrustManager {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // Passing a null KeyStore makes the factory load the JVM's default trust store.
    tmf.init(null as KeyStore?)
    return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
}

/**
 * The IOException branch comes last because each earlier exception type is a subclass of
 * IOException. Moving it up would hide the more specific messages. Throwables that are not IO
 * errors return null so the caller can handle them another way.
 */
fun classifyNetworkException(e: Throwable): String? = when (e) {
    is UnknownHostException -> "Can't reach Noko — check your connection or DNS"
    is ConnectException -> "Could not reach server"
    is SocketTimeoutException -> "Connection timed out"
    is SSLException -> "Secure connection failed"
    is IOException -> "Network error"
    else -> null
}
