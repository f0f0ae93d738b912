/*
 * Fills byte arrays of the requested length from one shared SecureRandom.
 */
package chat.noko.core.platform

import java.security.SecureRandom

private val random by lazy { SecureRandom() }

fun secureRandomBytes(length: Int): ByteArray = ByteArray(length).also { random.nextBytes(it) }
