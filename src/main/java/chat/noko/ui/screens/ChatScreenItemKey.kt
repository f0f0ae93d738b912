package chat.noko.ui.screens

// Maps an item index to the key of the item at that index.
class ChatScreenItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
                        /**
                         * Index must be within items; an out-of-range index throws
                         * IndexOutOfBoundsException.
                         */
                        override fun invoke(index: Int): Any = key(items[index])
                    }
