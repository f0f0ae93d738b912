package chat.noko.ui.screens

// Maps an item index to the content type of the item at that index.
class ChatScreenItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
                        /**
                         * Index must be within items; a null content type from the lambda is
                         * passed through.
                         */
                        override fun invoke(index: Int): Any? = contentType(items[index])
                    }
