/*
 * Adapts a per-item key function to an index lookup into items.
 */
package chat.noko.ui.screens

import chat.noko.core.api.MineCard

class MyCharactersScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<MineCard>,
) : (Int) -> Any by { key(items[it]) }
