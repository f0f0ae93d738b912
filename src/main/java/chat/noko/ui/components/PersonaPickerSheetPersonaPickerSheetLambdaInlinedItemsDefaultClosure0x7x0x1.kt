package chat.noko.ui.components

/**
 * Default content type: every item returns null.
 */
object PersonaPickerSheetPersonaPickerSheetLambdaInlinedItemsDefaultClosure0x7x0x1 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
