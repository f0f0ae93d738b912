package chat.noko.ui.screens

// Default key for an item: none.
object ChatScreenChatScreenLambdaInlinedItemsDefaultClosure123x0x6x0x0x1 : (Any?) -> Nothing? {
                        /**
                         * Always returns null for any item, so no item gets a custom key.
                         */
                        override fun invoke(item: Any?): Nothing? = null
                    }
