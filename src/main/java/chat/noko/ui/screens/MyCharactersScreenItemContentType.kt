/*
 * Adapts a per-item content-type function to an index lookup into items.
 */
package chat.noko.ui.screens

import chat.noko.core.api.MineCard

class MyCharactersScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<MineCard>,
) : (Int) -> Any? by { contentType(items[it]) }
