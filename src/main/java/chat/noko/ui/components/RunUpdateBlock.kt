package chat.noko.ui.components

/** Runs the given suspend update block. */
private suspend fun runUpdateBlock(block: suspend () -> Unit) = block()
