package chat.noko.ui.screens

// Default content type for an item: none.
object ChatScreenNullContentType : (Any?) -> Nothing? {
                        /**
                         * Always returns null for any item, so no item gets a custom content type.
                         */
                        override fun invoke(item: Any?): Nothing? = null
                    }
