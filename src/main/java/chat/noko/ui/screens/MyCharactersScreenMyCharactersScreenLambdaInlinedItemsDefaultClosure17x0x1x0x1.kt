package chat.noko.ui.screens

/**
 * Default content type for every item: always null, whatever the item.
 */
object MyCharactersScreenMyCharactersScreenLambdaInlinedItemsDefaultClosure17x0x1x0x1 : (Any?) -> Nothing? by { null }
