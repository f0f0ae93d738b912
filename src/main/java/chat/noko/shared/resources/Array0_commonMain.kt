package chat.noko.shared.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.StringArrayResource

/**
 * No string arrays are used, so the collector adds none.
 */
@InternalResourceApi
internal fun _collectCommonMainArray0Resources(map: MutableMap<String, StringArrayResource>) {
}
