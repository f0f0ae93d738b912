/*
 * Caches the JVM OS name, lowercased; a missing property becomes empty.
 */
package chat.noko.core.platform

import java.util.Locale

internal val osName = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
