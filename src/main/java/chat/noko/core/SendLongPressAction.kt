/*
 * Fixed set of four long-press choices for send, one meaning no action.
 */
package chat.noko.core

enum class SendLongPressAction {
    ZEN,
    NEW_CHAT,
    NEW_SECRET_CHAT,
    NOTHING,
}
