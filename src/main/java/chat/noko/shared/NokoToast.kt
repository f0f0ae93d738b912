package chat.noko.shared

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * App-wide short messages shown by [ToastOverlay] over every screen.
 */
object NokoToast {
    /**
     * With no replay, a message shown while nothing collects is discarded. The 8-slot buffer only
     * covers slow collectors.
     */
    private val events = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Messages in the order they were shown. */
    val messages: SharedFlow<String> = events

    /** Queues [message]; dropped when the buffer is full. */
    fun show(message: String) {
        events.tryEmit(message)
    }
}
