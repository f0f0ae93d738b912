package chat.noko.core.platform

// Rebuilding the seal key with authentication requirements is not supported
// on desktop, so this is a no-op here.
fun rebuildSealKey(label: String, requireAuth: Boolean, bindToEnrollment: Boolean) = Unit
