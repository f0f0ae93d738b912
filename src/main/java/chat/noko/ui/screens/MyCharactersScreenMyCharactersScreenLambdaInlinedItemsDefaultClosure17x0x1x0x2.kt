package chat.noko.ui.screens

import chat.noko.core.api.MineCard

class MyCharactersScreenMyCharactersScreenLambdaInlinedItemsDefaultClosure17x0x1x0x2(
    private val key: (Any?) -> Any,
    private val items: List<MineCard>,
) : (Int) -> Any by { key(items[it]) }
