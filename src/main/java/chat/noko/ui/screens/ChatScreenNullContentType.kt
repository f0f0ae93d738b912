package chat.noko.ui.screens

// Default key for an item: none.
object ChatScreenNullContentType : (Any?) -> Nothing? {
                        /**
                         * Always returns null for any item, so no item gets a custom key.
                         */
                        override fun invoke(item: Any?): Nothing? = null
                    }
