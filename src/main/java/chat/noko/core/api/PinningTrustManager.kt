package chat.noko.core.api

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.X509TrustManager

/**
 * Wraps the default [X509TrustManager] and additionally requires that at least one certificate in
 * the chain has an SPKI-SHA256 pin present in [NokoPinning.SHA256_PINS]. The default chain
 * validation still runs first via [delegate], so a normally-trusted-but-unpinned cert still fails
 * closed.
 */
internal class PinningTrustManager(
    private val delegate: X509TrustManager,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        delegate.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Standard chain validation runs first; an untrusted chain throws here before any pin is
        // checked.
        delegate.checkServerTrusted(chain, authType)

        // The chain sent by the server may omit the trust anchor, so also evaluate a locally
        // trusted root that signed the topmost chain cert. The root accepted here comes from the
        // delegate's trust store and must verify the top certificate's signature.
        val standardChain = chain.toList()
        // Only the last chain certificate is matched to a root, and only a root whose subject
        // matches its issuer and whose key verifies its signature; an empty chain gets no root.
        val anchorRoot: X509Certificate? = standardChain.lastOrNull()?.let { top ->
            delegate.acceptedIssuers.firstOrNull { root ->
                root.subjectX500Principal == top.issuerX500Principal && runCatching { top.verify(root.publicKey) }.isSuccess
            }
        }
        val certificatesForPinning = if (anchorRoot != null) standardChain + anchorRoot else standardChain

        val matched = certificatesForPinning.any { cert ->
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
            NokoPinning.SHA256_PINS.contains(Base64.getEncoder().encodeToString(digest))
        }
        // Without any pin match the handshake fails even though the delegate accepted the chain.
        if (!matched) {
            throw CertificateException("certificate pinning failure: no pin match for ${NokoPinning.PINNED_HOST}")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
