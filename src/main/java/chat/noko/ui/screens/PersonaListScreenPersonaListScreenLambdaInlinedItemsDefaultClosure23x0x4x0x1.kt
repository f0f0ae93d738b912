package chat.noko.ui.screens

object PersonaListScreenPersonaListScreenLambdaInlinedItemsDefaultClosure23x0x4x0x1 : (Any?) -> Nothing? {

    /**
     * Supplies a null content type for every item, so all rows share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
