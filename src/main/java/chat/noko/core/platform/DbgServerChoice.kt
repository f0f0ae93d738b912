package chat.noko.core.platform

/**
 * Debug-only: whether dbg builds talk to the local server or live prod.
 */
enum class DbgServerChoice { LOCAL, LIVE }
