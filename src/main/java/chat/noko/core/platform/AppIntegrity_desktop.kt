/*
 * Desktop integrity check that reports every build as genuine.
 */
package chat.noko.core.platform

fun isAppGenuine(): Boolean = true
