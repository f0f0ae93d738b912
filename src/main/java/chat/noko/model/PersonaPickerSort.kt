/*
 * String constants that name three sort orders for the persona picker.
 */
package chat.noko.model

const val PICKER_SORT_RECENT_CHAT = "recent_chat"
const val PICKER_SORT_MOST_USED = "most_used"
const val PICKER_SORT_RECENTLY_ADDED = "recently_added"
