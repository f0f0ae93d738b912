package chat.noko.core.platform

import dev.whyoleg.cryptography.CryptographyAlgorithm
import dev.whyoleg.cryptography.CryptographyAlgorithmId
import dev.whyoleg.cryptography.CryptographySystem

/**
 * Returns [id] from the first registered provider that supports it;
 * throws if none does.
 */
fun <A : CryptographyAlgorithm> requireAlgorithm(id: CryptographyAlgorithmId<A>): A {
    // Probes each provider with getOrNull so unsupported ones are skipped; the error lists all
    // registered provider names.
    val provider = CryptographySystem.getRegisteredProviders().firstOrNull { it.getOrNull(id) != null }
        ?: error("No crypto provider supports $id. Registered: ${CryptographySystem.getRegisteredProviders().map { it.name }}")
    return provider.get(id)
}
