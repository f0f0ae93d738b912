package chat.noko.ui.screens

import chat.noko.core.api.MineCard

class MyCharactersScreenMyCharactersScreenLambdaInlinedItemsDefaultClosure17x0x1x0x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<MineCard>,
) : (Int) -> Any? by { contentType(items[it]) }
