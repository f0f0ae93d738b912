package chat.noko.ui.platform

/** Desktop stub; stream notifications are not shown on desktop. */
class StreamNotifier {
    /**
     * Returns immediately; all arguments are ignored.
     */
    fun show(chatId: String, title: String, body: String) = Unit
}
